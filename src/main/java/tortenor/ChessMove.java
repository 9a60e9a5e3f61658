package tortenor;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents a chess move. It is parsed from string argument accepted as PGN or LAN notation.
 *
 * Captured piece is not specified.
 *
 */
public class ChessMove implements Serializable{
    /**
     * Fixed at construction; castle squares and the PGN result string are both derived from it.
     */
    final ChessConstants.Color color;
    private ChessConstants.Piece promotionPiece;
    private ChessConstants.Piece piece;

    // When the move object is created from string in one of the standard notations, start position
    // is not necessarily known, input may contain only end position. This is a different case from parsing
    // the CASTLE move, where start position is always e1 or e8, depending on color.
    private Square startPosition;
    private Square endPosition;

    /**
     * Null until generatePgn runs, except for castles, where checkParseCastle stores the input
     * string as given, suffix included.
     */
    private String pgn;
    private String pgnUnicodeCharacters;
    private boolean isCastleKingSide;
    private boolean isCastleQueenSide;
    private boolean isCheck;
    private boolean isMate;
    private boolean isCapture;

    public ChessMove(ChessConstants.Piece piece, ChessConstants.Color color, Square startPosition, Square endPosition, boolean isCapture) {
        assert piece != null;
        assert startPosition != null;
        assert endPosition != null;
        assert color != null;

        this.color = color;
        this.piece = piece;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.isCapture = isCapture;
    }

    public ChessMove(String move, ChessConstants.Color color, ChessConstants.MoveFormat format) {
        assert(move != null);
        assert(format != null);
        assert(color != null);

        this.color = color;

        parseMove(move, format, null);
    }

    /**
     * Creates a chess move object by parsing the move string. This constructor is for PGN moves,
     * where the game must be supplied as its legal moves are used to find the start position.
     */
    public ChessMove(String move, ChessConstants.Color color, ChessConstants.MoveFormat format, ChessGame game) {
        assert(move != null);
        assert(format != null);
        assert(color != null);
        assert(game != null);

        this.color = color;

        parseMove(move, format, game);
    }

    public ChessConstants.Piece getPiece() {
        return piece;
    }

    /**
     * Castles are parsed without squares, so a null start is answered with the king's home square
     * for the colour; any other null start throws.
     */
    public Square getStartPosition() {
        Square square;
        if (startPosition == null) {
            if (!isCastle()) {
                throw new IllegalStateException("Start position is undefined");
            }
            square = (color == ChessConstants.Color.WHITE) ? Square.e1 : Square.e8;
        } else {
            square = startPosition;
        }
        return square;
    }

    /**
     * For castles the end square is the king's destination: g-file for king side, c-file for queen
     * side.
     */
    public Square getEndPosition() {
        Square square;
        if (endPosition == null) {
            if (isCastleKingSide()) {
                square = (color == ChessConstants.Color.WHITE) ? Square.g1 : Square.g8;
            } else {
                if (!isCastleQueenSide()) {
                    throw new IllegalStateException("End position is undefined");
                }
                square = (color == ChessConstants.Color.WHITE) ? Square.c1 : Square.c8;
            }
        } else {
            square = endPosition;
        }
        return square;
    }

    public boolean isCheck() {
        return isCheck;
    }

    public boolean isCapture() {
        return isCapture;
    }

    public boolean isCastle() {
        return isCastleKingSide() || isCastleQueenSide();
    }

    public boolean isCastleKingSide() {
        return isCastleKingSide;
    }

    public boolean isCastleQueenSide() {
        return isCastleQueenSide;
    }

    private void parseMove(String move, ChessConstants.MoveFormat format, ChessGame game) {
        assert(move != null);

        if (format == ChessConstants.MoveFormat.LAN) {
            parseLanMove(move);
        } else if (format == ChessConstants.MoveFormat.PGN) {
            if (game == null)
                throw new IllegalArgumentException("Game must be present for PGN moves");
            parsePgnMove(move, game);
        } else {
            throw new IllegalArgumentException("Move format is not supported");
        }
    }

    /**
     * Builds the notation only once; later calls keep the first result, so check, mate and draw
     * suffixes added afterwards are not lost.
     */
    void generatePgn(Map<ChessConstants.Piece, Set<Square>> otherPieces) {
        if (pgn == null) {
            assert otherPieces != null;
            pgn = ChessConstants.getPgnPiece(piece);
            pgnUnicodeCharacters = ChessConstants.getUnicodePgnPiece(piece, color);

            String pgnMove = generatePgnMove(otherPieces);
            pgn += pgnMove;
            pgnUnicodeCharacters += pgnMove;
        }
    }

    /**
     * When another piece of the same type can reach the square, the origin is written out: its
     * file alone if no rival shares that file, else the full square. For example, a knight from b1
     * to d2 with a rival on f3 gives "b-d2", so "Nb-d2" once the letter is prefixed. Without a
     * rival, pawn captures keep their file ("exd5") and other pieces give "xd5".
     */
    private String generatePgnMove(Map<ChessConstants.Piece, Set<Square>> otherPieces) {
        assert otherPieces != null;

        String pgn = "";
        if (otherPieces.size() != 0 && otherPieces.containsKey(piece)) {
            Set<Square> otherSquares = otherPieces.get(piece);
            boolean hasTheSameFile = false;
            for (Square sq : otherSquares) {
                if (sq.getFile() == startPosition.getFile()) {
                    hasTheSameFile = true;
                    break;
                }
            }
            if (!hasTheSameFile) {
                // Square files are zero-based here, so adding 'a' turns 0 into 'a'.
                pgn += (char)(startPosition.getFile() + 'a');
            } else {
                pgn += startPosition.toString();
            }
            if (isCapture())
                pgn += "x";
            else
                pgn += "-";
            pgn += endPosition.toString();
            if (isPromotion()) {
                pgn += "=";
                pgn += ChessConstants.getPgnPiece(getPromotionPiece());
            }
            return pgn;
        }

        if (isCapture()) {
            if (piece == ChessConstants.Piece.PAWN) { // output start position file
                pgn += (char)(getStartPosition().getFile() + 'a');
            }
            pgn += "x";
        }

        pgn += endPosition.toString();

        if (isPromotion()) {
            pgn += "=";
            pgn += ChessConstants.getPgnPiece(getPromotionPiece());
        }
        return pgn;
    }

    /**
     * Adds '+' at most once per string, so repeated calls are harmless.
     */
    void addPgnCheck() {
        assert(pgn != null);

        if (!pgn.endsWith("+"))
            pgn += "+";
        if (!pgnUnicodeCharacters.endsWith("+"))
            pgnUnicodeCharacters += "+";
    }
    /**
     * WHITE yields " 0-1", so the argument is the side being mated. The result is only appended
     * together with the first '#'.
     */
    void addPgnMate(ChessConstants.Color color) {
        assert(pgn != null);
        assert(color != null);

        if (!pgn.endsWith("#")) {
            pgn += "#";
            if (color == ChessConstants.Color.WHITE)
                pgn += " 0-1";
            else
                pgn += " 1-0";
        }
        if (!pgnUnicodeCharacters.endsWith("#")) {
            pgnUnicodeCharacters += "#";
            if (color == ChessConstants.Color.WHITE)
                pgnUnicodeCharacters += " 0-1";
            else
                pgnUnicodeCharacters += " 1-0";
        }
    }

    /**
     * Unlike check and mate, this has no guard: each call appends another result.
     */
    void addPgnDraw() {
        assert(pgn != null);

        pgn += " 1/2-1/2";
        pgnUnicodeCharacters += " 1/2-1/2";
    }

    public String getUnicodePgn() {
        assert pgnUnicodeCharacters != null;
        return pgnUnicodeCharacters;
    }

    public String getPgn() {
        assert pgn != null;
        return pgn;
    }

    /**
     * Built from the stored squares rather than the getters, so castles return only "O-O" or
     * "O-O-O".
     */
    public String getLAN() {
        String pieceStr;
        if (isCastleKingSide) {
            pieceStr = "O-O";
        } else if (isCastleQueenSide) {
            pieceStr = "O-O-O";
        } else {
            pieceStr = ChessConstants.getPgnPiece(piece);
            pieceStr += startPosition;
            if (isCapture) {
                pieceStr += "x";
            } else {
                pieceStr += "-";
            }
            pieceStr += endPosition;
            if (isPromotion()) {
                pieceStr += "=";
                pieceStr += ChessConstants.getPgnPiece(promotionPiece);
            }
        }
        return pieceStr;
    }

    private void parsePgnMove(String m, ChessGame game) {
        assert(m != null && m.length() > 0);
        assert game != null;

        String move = m;
        // Anything after the first space is dropped, so "e4 1-0" parses as "e4".
        int spacePos = move.indexOf(" ");
        if (spacePos != -1)
            move = move.substring(0, spacePos);

        if (checkParseCastle(move)) return;

        int startingPos = 1; // skip piece type notation

        // Piece type we are working: P for pawn by default, and take the charAt for all other cases
        piece = getPieceType(move.charAt(0));

        if (piece == null) {
            // Default value is a pawn, reset the starting position
            piece = ChessConstants.Piece.PAWN;
            startingPos = 0;
        }

        char file1 = 0;
        char rank1 = 0;
        char file2 = 0;
        char rank2 = 0;

        // A file, a rank or a whole square may come before 'x'. With "Nbxd2" that is file 'b' and
        // destination d2, with "Nb1xd2" square b1. With "exd5" it is file 'e'. With "Nxd5" the
        // 'x' sits at the first index and there is none.
        if (move.contains("x")) {
            file1 = move.charAt(startingPos++); // could be capture symbol, file or rank
            if (file1 == 'x') { // charAt is the capture symbol
                file1 = 0; // reset file
            } else {
                rank1 = move.charAt(startingPos++); // could be capture symbol or rank
                if (rank1 == 'x') { // charAt is the capture symbol
                    rank1 = 0; // reset rank
                }
                if (move.charAt(startingPos) == 'x') {
                    startingPos++;
                }
            }

            file2 = move.charAt(startingPos++);
            rank2 = move.charAt(startingPos++);
            isCapture = true;
        } else if (move.contains("-")) {
            // the case with "-" may refer to the start position not available
            file1 = move.charAt(startingPos++);
            if (file1 == '-') {
                file1 = 0; // reset file
            } else {
                rank1 = move.charAt(startingPos++);
                if (rank1 == '-') {
                    rank1 = 0; // reset rank
                }
                if (move.charAt(startingPos) == '-') {
                    startingPos++;
                }
            }

            file2 = move.charAt(startingPos++);
            rank2 = move.charAt(startingPos++);
        } else {
            char char1 = move.charAt(startingPos++);
            char char2 = move.charAt(startingPos++);

            char char3 = 0;
            if (startingPos < move.length()) {
                char3 = move.charAt(startingPos);
                if (char3 >= '1' && char3 <= '8') {
                    startingPos++;
                } else {
                    char3 = 0;
                }
            }
            if (char3 != 0) {
                file1 = char1;
                file2 = char2;
                rank2 = char3;
            } else {
                file2 = char1;
                rank2 = char2;
            }
        }

        assert file2 != 0;
        assert rank2 != 0;
        endPosition = Square.at(file2, rank2);

        // A digit in the file slot, as in "N1d2", is a rank disambiguator.
        if (file1 != 0) {
            if (file1 >= '1' && file1 <= '8') {
                rank1 = file1;
                file1 = 0;
            }
        }

        // PGN input carries no full origin. The first legal move that matches the piece,
        // destination and any disambiguator, and does not leave its own king in check, supplies
        // the start square.
        if (startPosition == null) {
            // Get all possible legal moves for the piece and end position and take the first one that does not expose the king
            List<LegalMove> legalMoves = game.getAllLegalMoves(color, piece);

            for (LegalMove legalMove : legalMoves) {
                if (legalMove.getPiece() == piece && legalMove.getEndSquare().equals(endPosition) &&
                    (file1 == 0 || legalMove.getStartSquare().getFile() == (file1 - 'a')) &&
                    (rank1 == 0 || legalMove.getStartSquare().getRank() == (rank1 - '1'))) {
                    // Hypothetically move the piece and see it exposes the king
                    if (!game.isKingInCheckWithoutPieceAt(color, ChessConstants.getPiece(piece, color), legalMove.getStartSquare(), legalMove.getEndSquare()))  {
                        startPosition = legalMove.getStartSquare();
                        break;
                    }
                }
            }
        }

        // No legal move matched, so the text is not a move in this position.
        if (startPosition == null)
            throw new IllegalArgumentException("Invalid move {" + move + "}");

        // startingPos now points just past the destination square, at any promotion or check
        // suffix.
        parseMovePromotionCheck(move, startingPos);
    }

    /**
     * Only the letter-O forms are recognized. A '#' suffix sets isCheck as well as isMate.
     */
    private boolean checkParseCastle(String move) {
        boolean isValidCastle = true;
        if (move.equals("O-O") || move.equals("O-O!")) {
            pgn = move;
            pgnUnicodeCharacters = move;
            isCastleKingSide = true;
        } else if (move.equals("O-O+")) {
            pgn = move;
            pgnUnicodeCharacters = move;
            isCastleKingSide = true;
            isCheck = true;
        } else if (move.equals("O-O#")) {
            pgn = move;
            pgnUnicodeCharacters = move;
            isCastleKingSide = true;
            isCheck = true;
            isMate = true;
        } else if (move.equals("O-O-O") || move.equals("O-O-O!")) {
            pgn = move;
            pgnUnicodeCharacters = move;
            isCastleQueenSide = true;

        } else if (move.equals("O-O-O+")) {
            pgn = move;
            pgnUnicodeCharacters = move;
            isCastleQueenSide = true;
            isCheck = true;
        } else if (move.equals("O-O-O#")) {
            pgn = move;
            pgnUnicodeCharacters = move;
            isCastleQueenSide = true;
            isCheck = true;
            isMate = true;
        } else {
            isValidCastle = false;
        }
        return isValidCastle;
    }

    /**
     * Sets capture, check, checkmate, start position and end position,
     * @param move LAN string representation
     */
    private void parseLanMove(String move) {
        if (move == null || move.length() == 0)
            throw new IllegalArgumentException("move");

        if (checkParseCastle(move)) return;

        int startingPos = 1; // skip piece type notation

        // Piece type we are working: P for pawn by default, and take the charAt for all other cases
        piece = getPieceType(move.charAt(0));

        if (piece == null) {
            // Default value is a pawn, reset the starting position
            piece = ChessConstants.Piece.PAWN;
            startingPos = 0;
        }

        // Five characters is the shortest body, as in "e2-e4".
        if (move.length() - startingPos < 5)
            throw new IllegalArgumentException("move");

        char fromColumn = move.charAt(startingPos++);
        char fromRow = move.charAt(startingPos++);

        char moveType = move.charAt(startingPos++);

        char toColumn = move.charAt(startingPos++);
        char toRow = move.charAt(startingPos++);

        if (moveType != 'x' && moveType != '-')
            throw new IllegalArgumentException("move");

        isCapture = (moveType == 'x');

        startPosition = getPosition(fromColumn, fromRow);
        endPosition = getPosition(toColumn, toRow);

        parseMovePromotionCheck(move, startingPos);
    }

    /**
     * A "=X" promotion must come before the check or mate mark. A bare trailing "=" makes
     * charAt(1) throw.
     */
    private void parseMovePromotionCheck(String move, int startingPos) {
        assert(move != null);

        // Calculate promotion, check and mate
        String end = move.substring(startingPos);
        if (end.startsWith("=")) {
            char char1 = end.charAt(1); // = takes 1, promote piece character is the second
            end = end.substring(2); // skip = and the promotion piece
            // A letter outside NBRQK leaves this null, so isPromotion stays false.
            promotionPiece = getPieceType(char1);

            if (promotionPiece == ChessConstants.Piece.PAWN || promotionPiece == ChessConstants.Piece.KING)
                throw new IllegalArgumentException("move");
        }

        // A lone "!" is accepted; combined marks such as "+!" are rejected.
        if (end.length() == 0 || end.equals("!")) {
            // no check or mate suffix
        } else if (end.equals("+")) {
            isCheck = true;
        } else if (end.equals("#") || end.equals("++")) {
            isMate = true;
        } else {
            throw new IllegalArgumentException("move " + move);
        }
    }

    /**
     * @return true if the move is a promotion
     */
    public boolean isPromotion() {
        return promotionPiece != null;
    }

    /**
     * null if the move is not a promotion.
     */
    public ChessConstants.Piece getPromotionPiece() {
        return promotionPiece;
    }

    /**
     * To set promotion piece when promotion piece name is not provided in the move notation.
     */
    public void setPromotionPiece(ChessConstants.Piece piece) {
        promotionPiece = piece;
    }

    private Square getPosition(char file, char rank) {
        return Square.at(file, rank);
    }

    /**
     * Returns null for anything else, including pawns and file letters; callers read null as a
     * pawn.
     */
    private ChessConstants.Piece getPieceType(char pieceLanNotation) {
        return pieceLanNotation == 'N' ? ChessConstants.Piece.KNIGHT :
                (pieceLanNotation == 'B' ? ChessConstants.Piece.BISHOP :
                        (pieceLanNotation == 'R' ? ChessConstants.Piece.ROOK :
                                (pieceLanNotation == 'Q' ? ChessConstants.Piece.QUEEN :
                                    (pieceLanNotation == 'K' ? ChessConstants.Piece.KING : null))));
    }

    @Override
    public String toString() {
        return "ChessMove{" +
                "startPosition=" + startPosition +
                ", endPosition=" + endPosition +
                ", isCheck=" + isCheck +
                ", isMate=" + isMate +
                ", isCapture=" + isCapture +
                ", isCastleKingSide=" + isCastleKingSide +
                ", isCastleQueenSide=" + isCastleQueenSide +
                ", piece=" + piece +
                ", promotionPiece=" + promotionPiece +
                ", pgn='" + pgn + '\'' +
                ", pgnUnicodeCharacters='" + pgnUnicodeCharacters + '\'' +
                ", color=" + color +
                '}';
    }
}
