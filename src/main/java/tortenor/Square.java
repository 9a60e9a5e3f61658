/*
 * Represents one of the 64 board squares by zero-based file and rank. Every instance is one of the
 * shared constants below, built through private constructors. The static at methods look them up
 * in a table indexed by rank, then file. Helpers give square colour, algebraic text and bounds
 * checks, and equality rests on the coordinates.
 */
package tortenor;

import java.io.Serializable;

/**
 * Class that represents a square on the board.
 */
public class Square implements Serializable {
    /**
     * These must be declared before board, since static fields initialise in text order and board
     * would otherwise fill with nulls.
     */
    public static final Square e1 = new Square("e1");
    public static final Square f1 = new Square("f1");
    public static final Square g1 = new Square("g1");
    public static final Square a1 = new Square("a1");
    public static final Square b1 = new Square("b1");
    public static final Square h1 = new Square("h1");
    public static final Square d1 = new Square("d1");
    public static final Square c1 = new Square("c1");
    public static final Square a2 = new Square("a2");
    public static final Square b2 = new Square("b2");
    public static final Square c2 = new Square("c2");
    public static final Square d2 = new Square("d2");
    public static final Square e2 = new Square("e2");
    public static final Square f2 = new Square("f2");
    public static final Square g2 = new Square("g2");
    public static final Square h2 = new Square("h2");
    public static final Square a3 = new Square("a3");
    public static final Square b3 = new Square("b3");
    public static final Square c3 = new Square("c3");
    public static final Square d3 = new Square("d3");
    public static final Square e3 = new Square("e3");
    public static final Square f3 = new Square("f3");
    public static final Square g3 = new Square("g3");
    public static final Square h3 = new Square("h3");
    public static final Square a4 = new Square("a4");
    public static final Square b4 = new Square("b4");
    public static final Square c4 = new Square("c4");
    public static final Square d4 = new Square("d4");
    public static final Square e4 = new Square("e4");
    public static final Square f4 = new Square("f4");
    public static final Square g4 = new Square("g4");
    public static final Square h4 = new Square("h4");
    public static final Square a5 = new Square("a5");
    public static final Square b5 = new Square("b5");
    public static final Square c5 = new Square("c5");
    public static final Square d5 = new Square("d5");
    public static final Square e5 = new Square("e5");
    public static final Square f5 = new Square("f5");
    public static final Square g5 = new Square("g5");
    public static final Square h5 = new Square("h5");
    public static final Square a6 = new Square("a6");
    public static final Square b6 = new Square("b6");
    public static final Square c6 = new Square("c6");
    public static final Square d6 = new Square("d6");
    public static final Square e6 = new Square("e6");
    public static final Square f6 = new Square("f6");
    public static final Square g6 = new Square("g6");
    public static final Square h6 = new Square("h6");
    public static final Square a7 = new Square("a7");
    public static final Square b7 = new Square("b7");
    public static final Square c7 = new Square("c7");
    public static final Square d7 = new Square("d7");
    public static final Square e7 = new Square("e7");
    public static final Square f7 = new Square("f7");
    public static final Square g7 = new Square("g7");
    public static final Square h7 = new Square("h7");
    public static final Square e8 = new Square("e8");
    public static final Square f8 = new Square("f8");
    public static final Square g8 = new Square("g8");
    public static final Square a8 = new Square("a8");
    public static final Square b8 = new Square("b8");
    public static final Square h8 = new Square("h8");
    public static final Square d8 = new Square("d8");
    public static final Square c8 = new Square("c8");

    /**
     * The row index is the rank, so board[0] holds rank 1 and board[3][4] is e4.
     */
    private static final Square board[][] = {
        {a1, b1, c1, d1, e1, f1, g1, h1},
        {a2, b2, c2, d2, e2, f2, g2, h2},
        {a3, b3, c3, d3, e3, f3, g3, h3},
        {a4, b4, c4, d4, e4, f4, g4, h4},
        {a5, b5, c5, d5, e5, f5, g5, h5},
        {a6, b6, c6, d6, e6, f6, g6, h6},
        {a7, b7, c7, d7, e7, f7, g7, h7},
        {a8, b8, c8, d8, e8, f8, g8, h8},
    };

    /**
     * Throws IllegalArgumentException for a file or rank outside 0 to 7; at(4, 0) returns e1.
     */
    public static Square at(int file, int rank) {
        if (file < 0 || file > 7) {
            throw new IllegalArgumentException("file");
        }
        if (rank < 0 || rank > 7) {
            throw new IllegalArgumentException("rank");
        }
        return board[rank][file];
    }

    /**
     * Reads only the first two characters, so "e4+" gives e4 and a shorter string throws
     * StringIndexOutOfBoundsException.
     */
    public static Square at(String position) {
        return at(position.charAt(0), position.charAt(1));
    }

    /**
     * Byte and int arguments resolve to at(int, int); only char arguments reach this overload.
     * Letters and digits map to indices, e.g. 'e','4' to at(4, 3).
     */
    public static Square at(char file, char rank) {
        if (file < 'a' || file > 'h') {
            throw new IllegalArgumentException("file " + file);
        }
        if (rank < '1' || rank > '8') {
            throw new IllegalArgumentException("rank "+rank);
        }
        return at(file - 'a', rank - '1');
    }

    private final byte file;
    private final byte rank;

    /**
     * Private and used only to build the constants.
     */
    private Square(String position) {
        this(position.charAt(0), position.charAt(1));
    }

    private Square(char file, char rank) {
        this((byte)(file - 'a'), (byte)(rank - '1'));
    }

    private Square(byte file, byte rank) {
        assert(file >= 0);
        assert(file <= 7);
        assert(rank >= 0);
        assert(rank <= 7);
        this.file = file;
        this.rank = rank;
    }

    public byte getFile() {
        return file;
    }

    public byte getRank() {
        return rank;
    }

    /**
     * Zero-based index 4 is the fifth rank; isRank4 likewise tests index 3.
     */
    public boolean isRank5() {
        return rank == 4;
    }

    public boolean isRank4() {
        return rank == 3;
    }

    public boolean isWhite() {
        return isWhite(file, rank);
    }

    public boolean isBlack() {
        return !isWhite(file, rank);
    }

    /**
     * True when file plus rank is odd: a1 (0,0) gives false and b1 (1,0) gives true.
     */
    public static boolean isWhite(int file, int rank) {
        return (file + rank) % 2 != 0;
    }

    @Override
    public String toString() {
        // Inverse of at(String): file 4 and rank 3 give "e4".
        return ""+((char)(file + 'a'))+((char)(rank + '1'));
    }

    /**
     * Takes bytes so callers can pass sums such as file - 1, which stay negative past the edge and
     * fail the test.
     */
    public static boolean isValidSquare(byte file, byte rank) {
        return file >= 0 && file <= 7 && rank >= 0 && rank <= 7;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Square square = (Square) o;

        if (file != square.file) return false;
        if (rank != square.rank) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // 31 * file + rank is distinct for all 64 squares.
        int result = file;
        result = 31 * result + rank;
        return result;
    }
}
