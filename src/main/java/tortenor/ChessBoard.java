package tortenor;

import java.io.Serializable;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Internal representation of a chess board.
 *
 */
public class ChessBoard implements Serializable {

    /**
     * Indexed as board[file][rank], where index 0 is file a or rank 1. Code 0 is an empty square.
     * Codes 1 to 12 are pieces, with odd codes black and even codes white, e.g. 1 and 2 are the
     * kings.
     */
    private byte[][] board;
    /*
     * The file where a white pawn may have been moved two squares for the end of 
     * enapssant
     */
    private byte whiteEnpassantPawnFile = -99;
    /**
     * -99 means no en passant file. It never equals a file from 0 to 7, so
     * canOpponentPawnBeEnpassant returns false for it, and getSerializedPosition writes it
     * literally as "-99".
     */
    private byte blackEnpassantPawnFile = -99;


    /**
     * Any format other than the three handled, including null, leaves an empty board.
     */
    ChessBoard(String startingPosition, ChessConstants.ChessBoardFormat format) {
        assert (startingPosition != null);
        initialSetup(startingPosition, format);
    }

    /**
     * Alternate constructor, initializing board position from a list of pieces on each half.
     * Each entry is a piece letter followed by its square, e.g. Ke4 or Nd5.
     * The black entries are lowercased before they are placed.
     *
     * @param whiteStartPos the white pieces
     * @param blackStartPos the black pieces
     */
    ChessBoard(List<String> whiteStartPos, List<String> blackStartPos) {

        // The en passant fields keep their -99 initial values here, because initialSetup is not
        // called.
        board = new byte[8][8];

        // Convert location (we get uppercase and lowercase respectively)
        // to board coords
        for (String s : whiteStartPos) {
            byte piece = ChessConstants.getSollerelPiece(s.charAt(0));
            Square pos = Square.at(s.substring(1));
            setPieceAt(pos, piece);
        }

        for (String s : blackStartPos) {
            // The whole entry is lowercased. The letter case is what tells black entries apart
            // from white ones in this constructor.
            s = s.toLowerCase();
            byte piece = ChessConstants.getSollerelPiece(s.charAt(0));
            Square pos = Square.at(s.substring(1));
            setPieceAt(pos, piece);
        }
    }

    /**
     * @param startingPosition
     * @param format
     */
    private void initialSetup(String startingPosition, ChessConstants.ChessBoardFormat format) {
        assert (startingPosition != null);

        board = new byte[8][8];

        // Every setup starts with no en passant file; a FEN string's en passant field is read
        // below.
        clearEnpassant();


        if (format == ChessConstants.ChessBoardFormat.PIECE_LIST) {
            // Each character gives the piece of one file on the back ranks; pawns fill the ranks in front
            int pos = 0;

            // Case is ignored. Pawns have no letter here, so 'p' throws like any other unknown
            // character.
            for (char ch : startingPosition.toLowerCase().toCharArray()) {
                byte whitePiece;
                byte blackPiece;

                switch (ch) {
                    case 'k':
                        whitePiece = ChessConstants.WHITE_KING;
                        blackPiece = ChessConstants.BLACK_KING;
                        break;
                    case 'q':
                        whitePiece = ChessConstants.WHITE_QUEEN;
                        blackPiece = ChessConstants.BLACK_QUEEN;
                        break;
                    case 'r':
                        whitePiece = ChessConstants.WHITE_ROOK;
                        blackPiece = ChessConstants.BLACK_ROOK;
                        break;
                    case 'b':
                        whitePiece = ChessConstants.WHITE_BISHOP;
                        blackPiece = ChessConstants.BLACK_BISHOP;
                        break;
                    case 'n':
                        whitePiece = ChessConstants.WHITE_KNIGHT;
                        blackPiece = ChessConstants.BLACK_KNIGHT;
                        break;
                    default:
                        throw new IllegalArgumentException("startingPosition");
                }

                // pos is the file index. A ninth character overruns the array and throws
                // ArrayIndexOutOfBoundsException. Fewer than eight characters leave the remaining
                // files empty.
                this.board[pos][0] = whitePiece;
                this.board[pos][1] = ChessConstants.WHITE_PAWN;
                this.board[pos][7] = blackPiece;
                this.board[pos][6] = ChessConstants.BLACK_PAWN;

                pos++;
            }

        } else if (format == ChessConstants.ChessBoardFormat.FEN) {
            // Build out this chess board based upon the FEN notation
            StringTokenizer tok = new StringTokenizer(startingPosition, "/ ");
            // 13 tokens are the 8 ranks plus side to move, castling, en passant, halfmove and
            // fullmove. The 8 ranks and the en passant square are read below, and the check runs
            // only when assertions are enabled.
            assert (tok.countTokens() == 13);
            for (int ndx = 0; ndx < 8; ndx++) {
                int fileCoord = 0;
                String rowPieces = tok.nextToken();
                // strNdx advances inside the loop body, because each character is consumed as it
                // is read.
                for (int strNdx = 0; strNdx < rowPieces.length(); ) {
                    char ch = rowPieces.charAt(strNdx++);

                    // if the char is a number we'll skip that many files
                    // in FEN notation
                    if (Character.isDigit(ch)) {
                        // e.g. "3p4" skips files a to c, puts a black pawn on d, then skips the
                        // last four files.
                        fileCoord = fileCoord + Character.digit(ch, 10);

                    } else {
                        byte piece = ChessConstants.getFEN(ch);
                        // The first FEN token is rank 8, so token ndx maps to rank index 7 - ndx.
                        Square pos = Square.at(fileCoord, 7 - ndx);
                        setPieceAt(pos, piece);
                        fileCoord++;
                    }
                }
            }
            // After side to move and castling, the en passant square: the square the pawn passed
            // over, on rank 3 for a white pawn and on rank 6 for a black one.
            tok.nextToken();
            tok.nextToken();
            String enpassant = tok.nextToken();
            if (enpassant.length() == 2) {
                byte file = (byte) (enpassant.charAt(0) - 'a');
                if (enpassant.charAt(1) == '3') setWhitePawnCanBeEnpassant(file);
                else setBlackPawnCanBeEnpassant(file);
            }
        } else if (format == ChessConstants.ChessBoardFormat.SOLLEREL_PGN_LIST) {
            // parse the comma delimited POSITION string from SOLLEREL
            // that looks like Ke4,Nb4,Pa3 where each entry is a piece
            // letter followed by the square it should be placed on.
            StringTokenizer tok = new StringTokenizer(startingPosition, ",");
            while (tok.hasMoreElements()) {
                String pgn = tok.nextToken().trim();
                // Exactly one piece letter, one file and one rank, e.g. "Ke4". Surrounding spaces
                // are trimmed first.
                if (pgn.length() != 3) {
                    throw new IllegalArgumentException("Invalid pgn in the position " + startingPosition);
                } else {
                    byte piece = ChessConstants.getSollerelPiece(pgn.charAt(0));
                    Square pos = Square.at(pgn.substring(1));
                    setPieceAt(pos, piece);
                }
            }
        }
    }

    /**
     * Get the count of pieces and which colors they are on so that we can check
     * for possible piece setups in end games.
     *
     * @return the current piece counts
     */
    public PieceCounts getPieceCounts() {
        int whiteBishopsWhite = 0;
        int blackBishopsWhite = 0;
        int whiteBishopsBlack = 0;
        int blackBishopsBlack = 0;
        int whiteKnights = 0;
        int blackKnights = 0;
        int whitePawns = 0;
        int blackPawns = 0;
        int whiteQueens = 0;
        int blackQueens = 0;
        int whiteRooks = 0;
        int blackRooks = 0;

        // i is the file and j is the rank. Kings and unknown codes are not counted, so a board
        // with only kings gives all zeros.
        for (byte i = 0; i < 8; i++) {
            for (byte j = 0; j < 8; j++) {
                byte piece = board[i][j];
                switch (piece) {
                    case ChessConstants.WHITE_KING:
                        break;
                    case ChessConstants.WHITE_QUEEN:
                        whiteQueens++;
                        break;
                    case ChessConstants.WHITE_ROOK:
                        whiteRooks++;
                        break;
                    case ChessConstants.WHITE_BISHOP:
                        if (Square.isWhite(i, j)) {
                          whiteBishopsWhite++;
                        }
                        else {
                          whiteBishopsBlack++;
                        }
                        break;
                    case ChessConstants.WHITE_KNIGHT:
                        whiteKnights++;
                        break;
                    case ChessConstants.WHITE_PAWN:
                        whitePawns++;
                        break;
                    case ChessConstants.BLACK_KING:
                        break;
                    case ChessConstants.BLACK_QUEEN:
                        blackQueens++;
                        break;
                    case ChessConstants.BLACK_ROOK:
                        blackRooks++;
                        break;
                    case ChessConstants.BLACK_BISHOP:
                      if (Square.isWhite(i, j)) {
                        blackBishopsWhite++;
                      }
                      else {
                        blackBishopsBlack++;
                      }
                        break;
                    case ChessConstants.BLACK_KNIGHT:
                        blackKnights++;
                        break;
                    case ChessConstants.BLACK_PAWN:
                        blackPawns++;
                        break;
                }
            }

        }

        return new PieceCounts(whiteBishopsWhite, whiteBishopsBlack, blackBishopsWhite, blackBishopsBlack, whiteKnights,
                blackKnights, whitePawns, blackPawns, whiteQueens, blackQueens, whiteRooks, blackRooks);
    }

    /**
     * Get the location of the king for the specified color.
     * @param color the color of the king
     * @return the location of the king
     */
    public Square findKing(ChessConstants.Color color) {
        // Returns the first king found in file-major order, or null when that colour has no king.
        assert (color != null);

        for (byte i = 0; i < 8; i++) {
            for (byte j = 0; j < 8; j++) {
                byte piece = board[i][j];
                if (piece == ChessConstants.BLACK_KING && color == ChessConstants.Color.BLACK) {
                    return Square.at(i, j);
                } else if (piece == ChessConstants.WHITE_KING && color == ChessConstants.Color.WHITE) {
                    return Square.at(i, j);
                }

            }
        }
        return null;
    }

    /**
     * Helper method for looping over each piece for a player.
     *
     * @param op an operation to be performed on each of the players pieces
     * pieces. Returns True to stop processing
     * @return true if processing was stopped, false otherwise
     */
    public boolean find(ChessConstants.Color side, PieceCallback op) {

        assert (side != null);
        assert (op != null);

        // Visits squares file a first, ranks 1 to 8 within each file. The first callback that
        // returns true ends the search.
        for (byte i = 0; i < 8; i++) {
            for (byte j = 0; j < 8; j++) {
                byte piece = board[i][j];
                if (piece != ChessConstants.EMPTY && ChessConstants.getColor(piece) == side) {
                    if (op.doOp(piece, Square.at(i, j)) == true) {
                        return true;
                    }
                }

            }
        }
        return false;
    }

    /**
     * Iterate and apply the operation without the ability to exit early.
     * @param side the color to iterate
     * @param op the operation
     */
    public void foreach(ChessConstants.Color side, PieceCallback op) {
        assert (side != null);
        assert (op != null);

        for (byte i = 0; i < 8; i++) {
            for (byte j = 0; j < 8; j++) {
                byte piece = board[i][j];
                if (piece != ChessConstants.EMPTY && ChessConstants.getColor(piece) == side) {
                    op.doOp(piece, Square.at(i, j));
                }
            }
        }
    }

    /**
     * Reset any possible state information related to tracking whether or not a pawn may have
     * been moved two ranks for the opponents pawn to take enpassant.
     */
    public void clearEnpassant() {
        whiteEnpassantPawnFile = -99;
        blackEnpassantPawnFile = -99;
    }

    /**
     * Determine if the opponent of the passed in color can have its pawn captured using enpassant.
     * @param c the color of the capturing side
     * @param file the file the pawn resides on
     * @return true if the pawn can be taken using enpassant, false otherwise
     */
    public boolean canOpponentPawnBeEnpassant(ChessConstants.Color c, byte file) {
        // c is the capturing side, so BLACK checks the white pawn's file. e.g. after a white pawn
        // reaches e4 with file 4 set, (BLACK, 4) returns true.
        boolean ret = true;
        assert (c != null);
        if (file < 0 || file > 7) {
            ret = false;
        } else {
            if (c == ChessConstants.Color.BLACK) {
                if (whiteEnpassantPawnFile != file) {
                    ret = false;
                }
            } else {
                if (blackEnpassantPawnFile != file) {
                    ret = false;
                }
            }
        }
        return ret;
    }

    /**
     * Does not clear the black file. If both files are set, getFENEnpassantSquare reports the
     * white one.
     */
    public void setWhitePawnCanBeEnpassant(byte file) {
        this.whiteEnpassantPawnFile = file;
    }

    public void setBlackPawnCanBeEnpassant(byte file) {
        this.blackEnpassantPawnFile = file;
    }

    /**
     * The explicit bounds check makes a bad square throw IllegalArgumentException rather than
     * ArrayIndexOutOfBoundsException.
     */
    public void setEmptySquare(Square sq) {
        assert (sq != null);
        if (sq.getFile() < 0 || sq.getFile() > 7 || sq.getRank() < 0
                || sq.getRank() > 7) {
            throw new IllegalArgumentException("square");
        }
        board[sq.getFile()][sq.getRank()] = ChessConstants.EMPTY;
    }

    public void setPieceAt(Square sq, byte piece) {
        assert (sq != null);
        if (sq.getFile() < 0 || sq.getFile() > 7 || sq.getRank() < 0
                || sq.getRank() > 7) {
            throw new IllegalArgumentException("square");
        }
        board[sq.getFile()][sq.getRank()] = piece;
    }

    public boolean isEmptySquare(Square sq) {
        assert (sq != null);
        if (sq.getFile() < 0 || sq.getFile() > 7 || sq.getRank() < 0
                || sq.getRank() > 7) {
            throw new IllegalArgumentException("square");
        }
        return getPieceAt(sq) == ChessConstants.EMPTY;
    }

    /**
     * Bounds checking is left to Square.at and getPieceAt(Square).
     */
    public boolean isEmptySquare(String sq) {
        assert (sq != null);
        return getPieceAt(Square.at(sq)) == ChessConstants.EMPTY;
    }

    public byte getPieceAt(Square sq) {
        assert (sq != null);
        if (sq.getFile() < 0 || sq.getFile() > 7 || sq.getRank() < 0
                || sq.getRank() > 7) {
            throw new IllegalArgumentException("square");
        }
        return board[sq.getFile()][sq.getRank()];
    }

    /**
     * e.g. "e4" gives x = 4 and y = 3. Uppercase files are rejected. The length of 2 is only
     * asserted.
     */
    public byte getPieceAt(String sq) {
        assert (sq != null);
        assert (sq.length() == 2);
        char file = sq.charAt(0);
        char rank = sq.charAt(1);
        if (file < 'a' || file > 'h') {
            throw new IllegalArgumentException("file");
        }
        if (rank < '1' || rank > '8') {
            throw new IllegalArgumentException("rank");
        }
        int x = file - 'a';
        int y = rank - '1';
        return board[x][y];
    }

    /**
     * Rank 1 is printed on the first line, so white appears at the top.
     */
    @Override
    public String toString() {
        StringBuffer bf = new StringBuffer();
        bf.append("\n");
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                bf.append(ChessConstants.piece2String(board[x][y]));
            }
            bf.append("\n");
        }
        return bf.toString();
    }

    /**
     * FEN wants the enpassant square formatted as the square the pawn passed over.
     * @return the enpassant square, or "-" if there is none
     */
    public String getFENEnpassantSquare() {
        // The square passed over: a white pawn on file 4 gives "e3", and a black pawn on file 4
        // gives "e6".
        if (whiteEnpassantPawnFile != -99) {
            return (char)(whiteEnpassantPawnFile + 'a') + "3";
        }
        else if (blackEnpassantPawnFile != -99) {
            return (char)(blackEnpassantPawnFile + 'a') + "6";
        }
        else {
            return "-";
        }
    }

    /**
     * Convert the two dimensional chessboard into a String representation.
     * @return the serialized position including the enpassant state
     */
    public String getSerializedPosition() {
        // The output is 64 characters holding the raw piece codes (0 to 12), file a first,
        // followed by both en passant files. e.g. with no en passant file the output ends in
        // "-99-99", and with only a white file 4 it ends in "4-99".
        StringBuilder buff = new StringBuilder();
        // Use the two dimensional chess board and write out each position.
        for (byte file = 0; file < 8; ++file) {
            for (byte rank = 0; rank < 8; ++rank) {
                byte piece = board[file][rank];
                buff.append((char)piece);
            }
        }

        buff.append(String.format("%d%d", whiteEnpassantPawnFile, blackEnpassantPawnFile));
        return buff.toString();
    }
    /**
     * Counts exclude kings. Bishops are split by the colour of the square they stand on.
     */
    public static class PieceCounts {
      final int whiteBishopsWhite;
      final int whiteBishopsBlack;
      final int blackBishopsWhite;
      final int blackBishopsBlack;
      final int whiteKnights;
      final int blackKnights;
      final int whitePawns;
      final int blackPawns;
      final int whiteQueens;
      final int blackQueens;
      final int whiteRooks;
      final int blackRooks;

      /**
       * All parameters are ints, so a swapped argument compiles silently. The order must match the
       * call in getPieceCounts.
       */
      public PieceCounts(int whiteBishopsWhite,
                         int whiteBishopsBlack,
                         int blackBishopsWhite,
                         int blackBishopsBlack,
                         int whiteKnights,
                         int blackKnights,
                         int whitePawns,
                         int blackPawns,
                         int whiteQueens,
                         int blackQueens,
                         int whiteRooks,
                         int blackRooks) {
        this.whiteBishopsWhite = whiteBishopsWhite;
        this.whiteBishopsBlack = whiteBishopsBlack;
        this.blackBishopsWhite = blackBishopsWhite;
        this.blackBishopsBlack = blackBishopsBlack;
        this.whiteKnights = whiteKnights;
        this.blackKnights = blackKnights;
        this.whitePawns = whitePawns;
        this.blackPawns = blackPawns;
        this.whiteQueens = whiteQueens;
        this.blackQueens = blackQueens;
        this.whiteRooks = whiteRooks;
        this.blackRooks = blackRooks;
      }

      /**
       * Requires no knights, pawns, queens or rooks, and one of four bishop patterns. Each pattern
       * needs one count to be non-zero and two other named counts to be zero. It is false when
       * there are no bishops at all.
       */
      public boolean justBishops() {
        return (((whiteBishopsWhite != 0 && whiteBishopsBlack == 0 && blackBishopsBlack == 0)  ||
                 (whiteBishopsWhite == 0 && whiteBishopsBlack != 0 && blackBishopsWhite == 0)  ||
                 (whiteBishopsBlack == 0 && blackBishopsWhite != 0 && blackBishopsBlack == 0)  ||
                 (whiteBishopsWhite == 0 && blackBishopsWhite == 0 && blackBishopsBlack != 0)) &&
                whiteKnights == 0 &&
                blackKnights == 0 &&
                whitePawns == 0 &&
                blackPawns == 0 &&
                whiteQueens == 0 &&
                blackQueens == 0 &&
                whiteRooks == 0 &&
                blackRooks == 0);
      }

      public boolean justOneKnight() {
        // all non-knight pieces should be 0, there should only be 'one' knight and no other pieces on the board
        return (((whiteKnights == 1 && blackKnights == 0) || (whiteKnights == 0 && blackKnights == 1))
                 && whiteBishopsWhite == 0
                 && whiteBishopsBlack == 0
                 && blackBishopsWhite == 0
                 && blackBishopsBlack == 0
                 && whitePawns == 0
                 && blackPawns == 0
                 && whiteQueens == 0
                 && blackQueens == 0
                 && whiteRooks == 0
                 && blackRooks == 0);
      }

      /**
       * True when only kings remain, because kings are never counted.
       */
      public boolean noPiecesLeft() {
        return (whiteBishopsWhite == 0 &&
                whiteBishopsBlack == 0 &&
                blackBishopsWhite == 0 &&
                blackBishopsBlack == 0 &&
                whiteKnights == 0 &&
                blackKnights == 0 &&
                whitePawns == 0 &&
                blackPawns == 0 &&
                whiteQueens == 0 &&
                blackQueens == 0 &&
                whiteRooks == 0 &&
                blackRooks == 0);
      }
    }

    /**
     * Returning true stops find early. foreach ignores the result.
     */
    interface PieceCallback {
        public boolean doOp(byte piece, Square sq);
    }

}
