/*
 * Runs one chess game on a ChessBoard: it checks and applies moves, tracks turn, castling rights,
 * en passant, captured pieces and the move list, and settles the result after each move. makeMove
 * is the entry point. It builds the move's PGN against the board before the move, applies the move
 * through checkMakeMove or handleCastle, flips the turn, then tests check, mate, stalemate,
 * insufficient material, threefold repetition and the fifty-move rule before it notifies
 * callbacks. checkMakeMove in check-only mode puts back every square it touches, so move listing,
 * mate search and PGN disambiguation probe the shared board in place. toFEN writes the state that
 * saveState, reset and the copy constructor read back through initialize.
 */
package tortenor;

import tortenor.ChessBoard.PieceCounts;
import tortenor.ChessConstants.ChessBoardFormat;
import tortenor.ChessConstants.Color;
import tortenor.ChessConstants.GameResult;
import tortenor.ChessConstants.GameResultDetails;
import tortenor.ChessConstants.Piece;
import tortenor.exceptions.IllegalMoveException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChessGame  implements Serializable {
    public static final String NORMAL_CHESS_STARTING_POSITION = "rnbqkbnr";
    private static final Logger logger = LoggerFactory.getLogger(ChessGame.class);
    /**
     * Counted in half-moves and compared against entries in moves, not against the FEN halfmove
     * clock of the starting position.
     */
    public static int FIFTY_MOVES = 100; // 50 moves by white and 50 moves by black.
    /**
     * Holds the FEN taken by saveState until reset consumes it; non-null means a save is pending.
     */
    private String savedFENState;
    /**
     * When true, checkMakeMove rejects a move whose capture flag differs from the generated move
     * to the same square.
     */
    private boolean validatePieceCapture;
    /**
     * These four flags only record that king and rook have not moved; the canXCastle methods and
     * the FEN writer also require the pieces on their squares.
     */
    private boolean kingSideBlackPossible = true;
    private boolean kingSideWhitePossible = true;
    private boolean queenSideBlackPossible = true;
    private boolean queenSideWhitePossible = true;
    private ChessConstants.Color turn = ChessConstants.Color.WHITE;
    /**
     * Maps a position key to how many times that position has arisen, for the threefold repetition
     * test.
     */
    private final Map<Long, Integer> previousGamePositions = new HashMap<>();
    private ChessBoard board;
    /**
     * Index in moves of the last pawn move or capture, the base of the fifty-move count and the
     * FEN halfmove clock; -1 before any.
     */
    private int lastPawnOrCaptureMove = -1;
    private List<ChessMove> moves = new ArrayList<>();
    private ChessConstants.GameResult result = null;
    private GameResultDetails details = null;
    /**
     * Called in order at the end of each successful makeMove, after the result is settled.
     */
    private List<MoveCallback> callbacks = new ArrayList<>();
    private CapturedPieceInfo capturedPieceInfo = new CapturedPieceInfo();
    /**
     * savedResult and savedDetails keep result and details from saveState so reset can put them
     * back.
     */
    private GameResult savedResult = null;
    private GameResultDetails savedDetails = null;

    public ChessGame(String startingPosition, ChessBoardFormat format)
    {
        // Set before initialize so the starting position is read with capture validation on.
        validatePieceCapture = true;
        assert (startingPosition != null);
        initialize(startingPosition, format);
        countStartingPosition();
    }

    public ChessGame(List<String> whitePgn, List<String> blackPgn)
    {
        validatePieceCapture = true;
        board = new ChessBoard(whitePgn, blackPgn);
        // Only the board is built from the piece lists, so turn stays WHITE and all four castling
        // flags keep their default true; castling still needs king and rooks on their squares.
        countStartingPosition();
    }

    /**
     * Copies through FEN, so the move list, callbacks and captured-piece record start empty in the
     * copy, and its repetition counts hold only the copied position.
     */
    public ChessGame(ChessGame game)
    {
        this(game.toFEN(), ChessConstants.ChessBoardFormat.FEN);
        // Set after this(...) has set it to true, so the copy follows the source.
        validatePieceCapture = game.validatePieceCapture;
    }
    public ChessGame(String startingPosition)
    {
        this(startingPosition, ChessBoardFormat.PIECE_LIST);
    }

    /**
     * For FEN, turn and castling flags are read here and the board parses the same text; other
     * formats set only the board and keep the current turn and flags.
     */
    private void initialize(String startingPosition, ChessBoardFormat format)
    {
        assert (startingPosition != null);
        assert (format != null);

        if (format == ChessBoardFormat.FEN)
        {
            // Splitting on slash and space gives 8 rank tokens plus turn, castling, en passant,
            // halfmove and fullmove, 13 in all, which is the count checked below.
            StringTokenizer token = new StringTokenizer(startingPosition, "/ ");

            if (token.countTokens() != 13)
            {
                throw new IllegalArgumentException("Invalid FEN " + startingPosition);
            }

            for (int i = 0; i < 8; ++i)
            {
                token.nextElement(); // skip board data
            }

            String turnToken = token.nextToken();

            // the castling rights are read here, the en passant square by the board; the move
            // counters are not read
            String castlingToken = token.nextToken();
            // A castling token of "-" contains none of the letters, so all four flags become
            // false.
            kingSideWhitePossible = castlingToken.indexOf('K') != -1;
            queenSideWhitePossible = castlingToken.indexOf('Q') != -1;
            kingSideBlackPossible = castlingToken.indexOf('k') != -1;
            queenSideBlackPossible = castlingToken.indexOf('q') != -1;
            token.nextToken();
            token.nextToken();
            token.nextToken();

            // The turn is checked only after the castling flags are set, so a bad turn throws with
            // those flags already changed.
            if (!turnToken.equals("w") && !turnToken.equals("b"))
            {
                throw new IllegalArgumentException("Invalid FEN (turn) " + startingPosition);
            }
            turn = turnToken.equals("w") ? ChessConstants.Color.WHITE : ChessConstants.Color.BLACK;

        }

        board = new ChessBoard(startingPosition, format);
    }

    /**
     * Package-private pair with reset for trying moves and rolling back; the assert allows one
     * pending save at a time.
     */
    void saveState()
    {
        assert (savedFENState == null);
        // toFEN captures board, turn, castling and en passant, so reset can restore them through
        // initialize.
        savedFENState = toFEN();
        savedResult = result;
        savedDetails = details;
    }

    /**
     * Restores board, turn, castling flags, result and details from the saved state and clears it
     * so saveState can run again. Moves and repetition counts keep their current values.
     */
    void reset()
    {
        assert (savedFENState != null);
        initialize(savedFENState, ChessBoardFormat.FEN);
        result = savedResult;
        details = savedDetails;
        savedResult = null;
        savedDetails = null;
        savedFENState = null;
    }
    public ChessBoard getBoard()
    {
        return board;
    }

    public ChessConstants.Color getTurn()
    {
        return turn;
    }

    public int getMoveCount()
    {
        return moves.size();
    }

    public CapturedPieceInfo getCapturedPieceInfo() {
        return capturedPieceInfo;
    }

    /**
     * Needs the flag, king on e1, rook on a1, b1, c1 and d1 empty, and none of d1, c1 or e1
     * attacked; b1 may be attacked because the king does not cross it.
     */
    boolean canWhiteCastleQueenSide()
    {
        return queenSideWhitePossible && board.isEmptySquare(Square.b1) &&
                board.getPieceAt(Square.e1) == ChessConstants.WHITE_KING &&
                board.getPieceAt(Square.a1) == ChessConstants.WHITE_ROOK &&
                board.isEmptySquare(Square.c1) && board.isEmptySquare(Square.d1) &&
                !isKingInCheck(ChessConstants.Color.WHITE, Square.d1, Square.c1, Square.e1);
    }

    /**
     * Needs the flag, king on e1, rook on h1, f1 and g1 empty, and none of f1, g1 or e1 attacked.
     */
    boolean canWhiteCastleKingSide()
    {
        return kingSideWhitePossible && board.isEmptySquare(Square.f1) &&
                board.getPieceAt(Square.e1) == ChessConstants.WHITE_KING &&
                board.getPieceAt(Square.h1) == ChessConstants.WHITE_ROOK &&
                board.isEmptySquare(Square.g1) &&
            !isKingInCheck(ChessConstants.Color.WHITE, Square.f1, Square.g1, Square.e1);
    }


    /**
     * Black king side mirrors white: king on e8, rook on h8, f8 and g8 empty and unattacked, e8
     * not attacked.
     */
    boolean canBlackCastleKingSide()
    {
        return kingSideBlackPossible && board.isEmptySquare(Square.f8) &&
                board.getPieceAt(Square.e8) == ChessConstants.BLACK_KING &&
                board.getPieceAt(Square.h8) == ChessConstants.BLACK_ROOK &&
                board.isEmptySquare(Square.g8) &&
                !isKingInCheck(ChessConstants.Color.BLACK, Square.f8, Square.g8, Square.e8);
    }

    /**
     * Black queen side: king e8, rook a8, b8, c8 and d8 empty, and d8, c8 and e8 not attacked.
     */
    boolean canBlackCastleQueenSide()
    {
        return queenSideBlackPossible && board.isEmptySquare(Square.c8) &&
                board.getPieceAt(Square.e8) == ChessConstants.BLACK_KING &&
                board.getPieceAt(Square.a8) == ChessConstants.BLACK_ROOK &&
                board.isEmptySquare(Square.b8) && board.isEmptySquare(Square.d8) &&
                !isKingInCheck(ChessConstants.Color.BLACK, Square.d8, Square.c8, Square.e8);
    }

    boolean canWhiteCastle()
    {
        return canWhiteCastleKingSide() || canWhiteCastleQueenSide();
    }

    boolean canBlackCastle()
    {
        return canBlackCastleKingSide() || canBlackCastleQueenSide();
    }

    /**
     * Builds the castling part of the repetition key in the order black king side, black queen
     * side, white king side, white queen side, e.g. "falsefalsetruetrue" when only white can
     * castle both ways. These are full castling tests, so a side in check gets false here.
     */
    private String castleState()
    {
        return String.format("%b%b%b%b",
        		canBlackCastleKingSide(),
        		canBlackCastleQueenSide(),
        		canWhiteCastleKingSide(),
        		canWhiteCastleQueenSide()
        			);
    }

    /**
     * The position the game is set up with counts as the first occurrence of its repetition key.
     */
    private void countStartingPosition()
    {
        // Puts count 1 so the starting position needs two more occurrences to reach three.
        previousGamePositions.put(positionKey(castleState()), 1);
    }

    /**
     * The repetition key: the String hashCode of the position text plus castling flags, widened to
     * long.
     */
    private long positionKey(String castleState)
    {
        // getSerializedPosition is ChessBoard's text of the pieces; the turn is not part of the
        // key.
        return (board.getSerializedPosition() + castleState).hashCode();
    }


    public void addMoveCallback(MoveCallback callback)
    {
    	assert (callback != null);
        callbacks.add(callback);
    }

    /**
     * Collects what generateLegalMoves yields for each piece of the color whose type equals
     * wantedPiece; no checkMakeMove filter is applied and no castling entries are added.
     */
    public List<LegalMove> getAllLegalMoves(Color color, Piece wantedPiece)
    {
        assert (color != null);
        final List<LegalMove> ret = new ArrayList<>();
        // The callback returns false each time so foreach visits every piece of the color.
        board.foreach(color, new ChessBoard.PieceCallback() {
            @Override
            public boolean doOp(byte piece, Square sq) {
                Piece type = ChessConstants.getPieceType(piece);
                if (type.equals(wantedPiece)) {
                    PieceBase pieceType = ChessConstants.getPiece(piece);
                    List<LegalMove> allMoves = pieceType.generateLegalMoves(sq, board);
                    ret.addAll(allMoves);
                }
                return false;
            }
        });
        return ret;
    }

    /**
     * Same as the overload above for every piece type; castling moves are not included.
     */
    public List<LegalMove> getAllLegalMoves(Color color)
    {
        assert (color != null);
        final List<LegalMove> ret = new ArrayList<>();
        board.foreach(color, new ChessBoard.PieceCallback() {
            @Override
            public boolean doOp(byte piece, Square sq) {
                PieceBase pieceType = ChessConstants.getPiece(piece);
                List<LegalMove> allMoves = pieceType.generateLegalMoves(sq, board);
                ret.addAll(allMoves);
                return false;
            }
        });
        return ret;
    }

    /**
     * Returns the generated moves for the piece on square that pass checkMakeMove in check-only
     * mode, then adds castling moves for a king on e1 or e8. Because checkMakeMove is given the
     * side to move, a piece of the other side gets no ordinary moves here, only castling entries
     * if its king qualifies.
     */
    public List<LegalMove> getPossibleLegalMoves(final Square square)
    {
        assert (square != null);
        byte piece = board.getPieceAt(square);
        if (piece == ChessConstants.EMPTY)
        {
            // An empty square has no piece to ask for moves, so it is an argument error.
            throw new IllegalArgumentException("square");
        }
        ChessConstants.Color color = ChessConstants.getColor(piece);
        PieceBase pieceType = ChessConstants.getPiece(piece);

        final List<LegalMove> ret = new ArrayList<>();
        List<LegalMove> allMoves = pieceType.generateLegalMoves(square, board);
        for (LegalMove move : allMoves)
        {
        	// Check-only mode restores the board, so this loop does not change the position.
        	if (checkMakeMove(move.getChessMove(), true, getTurn()))
        	{
        		ret.add(move);
        	}
        }

        if (piece == ChessConstants.WHITE_KING) {
        	if (canWhiteCastleKingSide()) {
        		// The two booleans passed after the squares mark king side and queen side
        		// castling, matching their use in this method.
        		ret.add(new LegalMove(Piece.KING, color, Square.e1, Square.g1, true, false));
        	}
        	if (canWhiteCastleQueenSide()) {
        		ret.add(new LegalMove(Piece.KING, color, Square.e1, Square.c1, false, true));
        	}
        }
        if (piece == ChessConstants.BLACK_KING)
        {
        	if (canBlackCastleKingSide()) {
        		ret.add(new LegalMove(Piece.KING, color, Square.e8, Square.g8, true, false));
        	}
        	if (canBlackCastleQueenSide()) {
        		ret.add(new LegalMove(Piece.KING, color, Square.e8, Square.c8, false, true));
        	}
        }
        return ret;
    }

    /**
     * Returns false when the asked side cannot castle that way; in check-only mode it stops after
     * that test, otherwise it moves king and rook and clears both castling flags of the side.
     */
    private boolean handleCastle(ChessMove move, boolean checkOnly, ChessConstants.Color color) {
    	assert (move != null);
        assert (color != null);

        if (color == ChessConstants.Color.WHITE) {
        	// The can-castle tests already check squares, pieces and attacks, so the moves below
        	// can assume king and rook are in place.
        	if ( (move.isCastleKingSide() && !canWhiteCastleKingSide()) || (move.isCastleQueenSide() && !canWhiteCastleQueenSide())) {
        		return false;
        	}
        	if (checkOnly) {
        		return true;
        	}
            if (move.isCastleKingSide()) {
                byte king = board.getPieceAt(Square.e1);
                byte rook = board.getPieceAt(Square.h1);
                assert (king == ChessConstants.WHITE_KING);
                assert (rook == ChessConstants.WHITE_ROOK);
                // King e1 to g1 and rook h1 to f1.
                board.setEmptySquare(Square.e1);
                board.setEmptySquare(Square.h1);
                board.setPieceAt(Square.g1, king);
                board.setPieceAt(Square.f1, rook);
            }
            if (move.isCastleQueenSide()) {
                byte king = board.getPieceAt(Square.e1);
                byte rook = board.getPieceAt(Square.a1);
                assert (king == ChessConstants.WHITE_KING);
                assert (rook == ChessConstants.WHITE_ROOK);
                // King e1 to c1 and rook a1 to d1.
                board.setEmptySquare(Square.e1);
                board.setEmptySquare(Square.a1);
                board.setPieceAt(Square.c1, king);
                board.setPieceAt(Square.d1, rook);
            }
        }
        else {
        	if ( (move.isCastleKingSide() && !canBlackCastleKingSide()) || (move.isCastleQueenSide() && !canBlackCastleQueenSide())) {
        		return false;
        	}
        	if (checkOnly) {
        		return true;
        	}
            if (move.isCastleKingSide()) {
                byte king = board.getPieceAt(Square.e8);
                byte rook = board.getPieceAt(Square.h8);
                assert (king == ChessConstants.BLACK_KING);
                assert (rook == ChessConstants.BLACK_ROOK);
                board.setEmptySquare(Square.e8);
                board.setEmptySquare(Square.h8);
                board.setPieceAt(Square.g8, king);
                board.setPieceAt(Square.f8, rook);
            }
            if (move.isCastleQueenSide()) {
                byte king = board.getPieceAt(Square.e8);
                byte rook = board.getPieceAt(Square.a8);
                assert (king == ChessConstants.BLACK_KING);
                assert (rook == ChessConstants.BLACK_ROOK);
                board.setEmptySquare(Square.e8);
                board.setEmptySquare(Square.a8);
                board.setPieceAt(Square.c8, king);
                board.setPieceAt(Square.d8, rook);
            }
        }

        // A castle is a real move too, so it ends any en passant chance.
        board.clearEnpassant();
        // Both rights go at once because the king has moved.
        if (color == ChessConstants.Color.WHITE) {
            kingSideWhitePossible = false;
            queenSideWhitePossible = false;
        } else if (color == ChessConstants.Color.BLACK) {
            kingSideBlackPossible = false;
            queenSideBlackPossible = false;
        }
    	
        return true;
    }
    
    public GameResult getResult()
    {
        return result;
    }
    
    public GameResultDetails getDetails()
    {
        return details;
    }
    public boolean isStalemate()
    {
        // The stalemate, insufficient material, fifty-move and repetition tests each need result
        // DRAW with the matching details.
        return result != null 
                && details != null
                && result == GameResult.DRAW
                && details == GameResultDetails.STALEMATE;
    }
    public boolean isInsufficientMaterial()
    {
        return result != null 
                && details != null
                && result == GameResult.DRAW
                && details == GameResultDetails.INSUFFICIENT_MATERIAL;
    }
    public boolean isFiftyMoveNoCapturePawn()
    {
        return result != null 
                && details != null
                && result == GameResult.DRAW
                && details == GameResultDetails.FIFTY_MOVES;
    }
    public boolean isThreefoldRepetition()
    {
        return result != null 
                && details != null
                && result == GameResult.DRAW
                && details == GameResultDetails.THREEFOLD_REPETITION;
    }
    public boolean isMate()
    {
        // True only for a win by checkmate.
        return result != null 
                && (result == GameResult.WHITE_WON || result == GameResult.BLACK_WON)
                && details == GameResultDetails.CHECKMATE;
    }

    public boolean isWhiteWon()
    {
        return result != null && result == GameResult.WHITE_WON;
    }

    public boolean isBlackWon()
    {
        return result != null && result == GameResult.BLACK_WON;
    }

    public boolean isDraw()
    {
        return result != null && result == GameResult.DRAW;
    }

    /**
     * Builds the PGN for a move on the current board, before it is played, since disambiguation
     * looks at which other pieces could reach the same square now; castles keep the PGN the move
     * already has.
     */
    public String getPgnForMove(ChessMove move)
    {
        assert (move != null);
        if (!move.isCastle())
        {
            Map<Piece, Set<Square>> otherPieces = getOtherPiecesThatMoveTo(
                ChessConstants.getPiece(move.getPiece(), move.color),
                    move.color, move.getStartPosition(), move.getEndPosition()
                );

            move.generatePgn(otherPieces);
        }
        return move.getPgn();
    }

    /**
     * Applies a move for the side to move and settles the game result; throws IllegalMoveException
     * once the game has a result or when checkMakeMove rejects the move, and the board is left as
     * it was in that case.
     */
    public void makeMove(ChessMove move)
    {
        if (result != null || details != null) 
        {
            logger.error(String.format("Illegal move '%s' for position:", move));
            logger.error(board.toString());
            throw new IllegalMoveException(move);
        }

        // PGN is generated before the board changes, because getOtherPiecesThatMoveTo must see the
        // other pieces on their pre-move squares.
        if (!move.isCastle())
        {
	        Map<Piece, Set<Square>> otherPieces = getOtherPiecesThatMoveTo(
                ChessConstants.getPiece(move.getPiece(), move.color),
                move.color, move.getStartPosition(), move.getEndPosition()
                );

	        move.generatePgn(otherPieces);
        }
        if (!checkMakeMove(move, false, turn))
        {
            logger.error(String.format("Illegal move '%s' for position:", move));
            logger.error(board.toString());
            throw new IllegalMoveException(move);
        }


        if (move.getPiece() == Piece.PAWN || move.isCapture())
        {
            // The index the move is about to take in moves, since it is added below.
            lastPawnOrCaptureMove = moves.size();
        }

        // From here turn is the side that must answer the move; the check, mate and stalemate
        // tests look at that side.
        changeTurn();

        Square kingPosition = board.findKing(turn);
        // sideHasLegalMoves probes only non-castling moves with checkMakeMove in check-only mode,
        // so the board is unchanged after it.
        boolean hasLegalMoves = sideHasLegalMoves(turn);

        moves.add(move);

        // No legal moves while in check is mate for the side that just moved; no legal moves
        // without check is stalemate.
        if (isKingInCheck(turn, kingPosition, null, null))
        {
            if (!hasLegalMoves) {
                assert(result == null);
                assert(details == null);
                result = (turn == ChessConstants.Color.BLACK) ? GameResult.WHITE_WON : GameResult.BLACK_WON;
                details = GameResultDetails.CHECKMATE;
                move.addPgnMate(turn);
            }
            else
            {
                move.addPgnCheck();
            }
        }
        else if (!hasLegalMoves)
        {
            assert(result == null);
            assert(details == null);
            result = GameResult.DRAW;
            details = GameResultDetails.STALEMATE;
            move.addPgnDraw();
        }
        else if (checkMateImpossible()) {
            assert(result == null);
            assert(details == null);
            result = GameResult.DRAW;
            details = GameResultDetails.INSUFFICIENT_MATERIAL;
            move.addPgnDraw();
        }

        // Repetition and the fifty-move rule are tested only when no mate, stalemate or material
        // draw was found.
        if (result == null)
        {
            // A position is counted each time it arises after a move, and the position the game
            // is set up with counts once from the start. The castling availability after the move
            // joins the board in the key, so equal boards with different castling availability
            // count as different positions.
            long positionHash = positionKey(castleState());
            Integer count = previousGamePositions.get(positionHash);
            if (count == null)
            {
                previousGamePositions.put(positionHash, 1);
            }
            else
            {
                // The third occurrence ends the game: the key was seen twice before and this move
                // makes three.
                if ((count + 1) >= 3)  {
                    if (result == null)
                    {
                        assert(details == null);
                        result = GameResult.DRAW;
                        details = GameResultDetails.THREEFOLD_REPETITION;
                        move.addPgnDraw();
                    }
                }
                // The count is stored even when it ends the game.
                previousGamePositions.put(positionHash, count + 1);
            }

            // Counts half-moves since the last pawn move or capture. For example, a pawn move
            // stored at index 10 sets the counter to 10, and the draw falls when the list reaches
            // 111 entries. With no pawn move or capture at all, it falls at 100 entries.
            if (moves.size() - lastPawnOrCaptureMove - 1 == FIFTY_MOVES) {
                if (result == null)
                {
                    assert(details == null);
                    result = GameResult.DRAW;
                    details = GameResultDetails.FIFTY_MOVES;
                    move.addPgnDraw();
                }
            }
        }
        for (MoveCallback callback : callbacks)
        {
            callback.onMove(move);
        }
    }

    /**
     * Assumes at least one move has been made; the PGN includes any check, mate or draw suffix
     * added by makeMove.
     */
    public String getLastPgnMove() {
        assert (moves.size() > 0);
        return moves.get(moves.size() - 1).getPgn();
    }

    /**
     * Whether the material left on the board makes checkmate impossible.
     */
    private boolean checkMateImpossible() {
        // The three draw cases are decided by ChessBoard.PieceCounts from the counts of pieces
        // left.
        PieceCounts counts = board.getPieceCounts();

        return counts.noPiecesLeft() || counts.justBishops() || counts.justOneKnight();
    }

    /**
     * Tests a move for color and, unless checkOnly, applies it: moves pieces, handles en passant,
     * sets the en passant file, records the capture, updates castling flags and promotes. Returns
     * false and leaves the board unchanged when the move is not generated for the piece, has the
     * wrong capture flag, piece or color, or leaves the own king attacked. In check-only mode the
     * board is put back before returning true.
     */
    boolean checkMakeMove(ChessMove move, boolean checkOnly, ChessConstants.Color color) 
    {
        assert (move != null);

        if (!move.isCastle())
        {
	        // The piece is read from the board, not taken from the move, and compared with the
	        // move's piece and color below.
	        byte piece = board.getPieceAt(move.getStartPosition());
	        PieceBase pieceType = ChessConstants.getPiece(piece);
	        List<LegalMove> legalMoves = pieceType.generateLegalMoves(move.getStartPosition(), board);
	        LegalMove legalMove = null;
	        boolean isLegal = false;
	        // legalMove keeps the matching candidate after the break; it is used later for the en
	        // passant marker.
	        for (LegalMove candidate : legalMoves)
	        {
	            legalMove = candidate;
	            if (candidate.getEndSquare().equals(move.getEndPosition()))
	            {
	                // With validation off, a move marked as capture may match a quiet generated
	                // move and the other way round.
	                if (legalMove.isCapture() != move.isCapture() && validatePieceCapture)
	                {
	                    return false;
	                }
	                else
	                {
	                    isLegal = true;
	                    break;
	                }
	            }
	        }
	
	        if (!isLegal)
	        {
	            return false;
	        }

	        // captureSquare is the square emptied by the move; it equals the destination except
	        // for en passant.
	        Square captureSquare = move.getEndPosition();
	        byte capturedPiece = board.getPieceAt(captureSquare);
	        byte endPositionPiece = capturedPiece;
	        // piece2piece turns the move's piece type and color into a board byte, so a move
	        // naming the wrong piece or color fails here.
	        if (piece != ChessConstants.piece2piece(move.getPiece(), color))
	        {
	            return false;
	        }
	        if (color == ChessConstants.Color.WHITE && !ChessConstants.isWhitePiece(piece))
	        {
	            return false;
	        }
	        if (color == ChessConstants.Color.BLACK && !ChessConstants.isBlackPiece(piece))
	        {
	            return false;
	        }
	        if (move.getPiece() == Piece.PAWN && move.isCapture())
	        {
	            // A pawn capture must change file.
	            if (move.getStartPosition().getFile() == move.getEndPosition().getFile())
	            {
	                return false;
	            }
	            if (color == ChessConstants.Color.WHITE)
	            {
	                // A white pawn capturing from rank 5 onto an empty square is en passant. The
	                // captured pawn stands on the destination file and the start rank and must
	                // be a black pawn. For example, e5xd6 removes the pawn on d5.
	                if (move.getStartPosition().isRank5() && capturedPiece == ChessConstants.EMPTY)
	                {
	                    captureSquare = Square.at(move.getEndPosition().getFile(), move.getStartPosition().getRank());
	                    // The destination was empty, so undoing must empty it again, while the
	                    // black pawn goes back on its square.
	                    endPositionPiece = ChessConstants.EMPTY;
	                    capturedPiece = ChessConstants.BLACK_PAWN;
	                    if (board.getPieceAt(captureSquare) != ChessConstants.BLACK_PAWN)
	                    {
	                        return false;
	                    }
	                }
	            }
	            else
	            {
	                // This is the black mirror case: from rank 4, and the captured pawn must be
	                // a white pawn.
	                if (move.getStartPosition().isRank4() && capturedPiece == ChessConstants.EMPTY)
	                {
	                    captureSquare = Square.at(move.getEndPosition().getFile(), move.getStartPosition().getRank());
	                    endPositionPiece = ChessConstants.EMPTY;
	                    capturedPiece = ChessConstants.WHITE_PAWN;
	                    if (board.getPieceAt(captureSquare) != ChessConstants.WHITE_PAWN)
	                    {
	                        return false;
	                    }
	                }
	            }
	        }
	
	        // The captured square is emptied first, then the piece moves; for a normal capture the
	        // end square is overwritten right after.
	        board.setEmptySquare(captureSquare);
	        board.setEmptySquare(move.getStartPosition());
	        board.setPieceAt(move.getEndPosition(), piece);
	        // Finding the king after the move covers king moves, where its square has changed.
	        Square kingPos = board.findKing(color);
	        if (kingPos == null) 
	        {
	            throw new IllegalStateException("King is not found");
	        }
	
	        if (isKingInCheck(color, kingPos, null, null)) 
	        {
	            // Undo: captured piece back on captureSquare, mover back on its start, and for en
	            // passant the destination emptied again.
	            board.setPieceAt(captureSquare, capturedPiece);
	            board.setPieceAt(move.getStartPosition(), piece);
	            if (!move.getEndPosition().equals(captureSquare)) {
	                board.setPieceAt(move.getEndPosition(), endPositionPiece);
	            }
	            return false;
	        }
	
	        if (!checkOnly)
	        {
	            // Any en passant chance lasts one move, so it is cleared before the new one, if
	            // any, is set.
	            board.clearEnpassant();
	            // The generated move tells whether this was a pawn's two-square advance that can
	            // be taken en passant.
	            if (legalMove.isCanBeEnpassantCaptured())
	            {
	                if (color == ChessConstants.Color.WHITE)
	                {
	                    board.setWhitePawnCanBeEnpassant(legalMove.getEndSquare().getFile());
	                }
	                else
	                {
	                    board.setBlackPawnCanBeEnpassant(legalMove.getEndSquare().getFile());
	                }
	            }
	        }
	        if (!checkOnly && capturedPiece != ChessConstants.EMPTY)
	        {
	            // Captures are recorded only for applied moves, not for probes.
	            capturedPieceInfo.capturePiece(capturedPiece);
	        }
	        // Same undo as above after a successful check-only probe, so listing moves leaves the
	        // position untouched.
	        if (checkOnly)
	        {
	            board.setPieceAt(captureSquare, capturedPiece);
	            board.setPieceAt(move.getStartPosition(), piece);
	            if (!move.getEndPosition().equals(captureSquare)) {
	                board.setPieceAt(move.getEndPosition(), endPositionPiece);
	            }
	        }
	
            // Any king move ends both castling rights of its side.
            if (move.getPiece() == Piece.KING && !checkOnly) {
                if (color == ChessConstants.Color.WHITE) {
                    kingSideWhitePossible = false;
                    queenSideWhitePossible = false;
                } else {
                    kingSideBlackPossible = false;
                    queenSideBlackPossible = false;
                }
            }
	
	        // A rook leaving its corner ends castling on that side only.
	        if (move.getPiece() == Piece.ROOK)
	        {
	            if (color == ChessConstants.Color.WHITE && (kingSideWhitePossible || queenSideWhitePossible)) {
	            	if (move.getStartPosition().equals(Square.h1) && !checkOnly) {
	            		kingSideWhitePossible = false;
	            	}
	            	if (move.getStartPosition().equals(Square.a1) && !checkOnly) {
	            		queenSideWhitePossible = false;
	            	}
	            }
	            else if (kingSideBlackPossible || queenSideBlackPossible) {
	            	if (move.getStartPosition().equals(Square.h8) && !checkOnly) {
	            		kingSideBlackPossible = false;
	            	}
	            	if (move.getStartPosition().equals(Square.a8) && !checkOnly) {
	            		queenSideBlackPossible = false;
	            	}
	            }
	        }
	        // The pawn placed on the end square above is replaced by the promotion piece.
	        if (move.isPromotion() && !checkOnly) {
	                board.setPieceAt(move.getEndPosition(), ChessConstants.getPiece(move.getPromotionPiece(), turn));
	        }
	        if (logger.isDebugEnabled())
	        {
	            logger.debug(board.toString());
	        }
	        return true;
        }
        else {
        	// Castles skip the generated-move test and go through the fixed castling squares.
        	return handleCastle(move, checkOnly, color);
        }
    }
    
    /**
     * Places tryPiece on targetSq with sq emptied, asks whether the color's king is attacked, and
     * in finally puts both squares back, even if the test throws. sq and targetSq must differ or
     * the restore would mix up the two pieces.
     */
    public boolean isKingInCheckWithoutPieceAt(Color color, byte tryPiece, Square sq, Square targetSq)
    {
        assert (color != null);
        assert (sq != null);
        assert (targetSq != null);
        assert (sq.equals(targetSq) == false);

        byte piece = board.getPieceAt(sq);
        byte targetPiece = board.getPieceAt(targetSq);
        try
        {
            board.setEmptySquare(sq);
            board.setPieceAt(targetSq, tryPiece);
            // The king is searched after the change, so a king placed on targetSq is found there.
            Square pos = board.findKing(color);
            assert (pos != null);
            return isKingInCheck(color, pos, null, null);
        }
        finally
        {
            board.setPieceAt(sq, piece);
            board.setPieceAt(targetSq, targetPiece);
        }
    }
    
    /**
     * True if any piece of the other color has a generated move ending on any of the given
     * squares. The second and third squares may be null; castling checks pass the squares the king
     * crosses and lands on, then the one it starts on.
     */
    private boolean isKingInCheck(Color color, final Square firstSquare, final Square secondSquare, final Square thirdSquare)
    {
        assert (firstSquare != null);
        // Pawns capture only onto occupied squares, so the empty squares of a castling are also
        // tested with the king standing on them.
        if (secondSquare != null && thirdSquare != null) {
            byte king = ChessConstants.getPiece(Piece.KING, color);
            // thirdSquare is the king's start; the king is tried on firstSquare and then on
            // secondSquare with that start emptied.
            if (isKingInCheckWithoutPieceAt(color, king, thirdSquare, firstSquare) || isKingInCheckWithoutPieceAt(color, king, thirdSquare, secondSquare)) {
                return true;
            }
        }
        // board.find stops at the first opposing piece whose callback returns true.
        return board.find(color == ChessConstants.Color.WHITE ? ChessConstants.Color.BLACK : ChessConstants.Color.WHITE, new ChessBoard.PieceCallback() {

			@Override
			public boolean doOp(byte piece, Square sq) {
				List<LegalMove> legalMoves = ChessConstants.getPiece(piece).generateLegalMoves(sq, board);
                for (LegalMove move : legalMoves)
                {
                    if (firstSquare.equals(move.getEndSquare()) ||
                    (secondSquare != null && secondSquare.equals(move.getEndSquare())) ||
                    (thirdSquare != null && thirdSquare.equals(move.getEndSquare()))
                    ) {
                        return true;
                    }
                }
				return false;
			}
        	});
        
    }

    /**
     * True as soon as one piece of color has a non-castling move that passes checkMakeMove in
     * check-only mode.
     */
    private boolean sideHasLegalMoves(final Color color)
    {
        return board.find(color, new ChessBoard.PieceCallback() {

            @Override
            public boolean doOp(byte piece, Square sq) {
                List<LegalMove> legalMoves = ChessConstants.getPiece(piece).generateLegalMoves(sq, board);
                for (LegalMove move : legalMoves) {
                    if (checkMakeMove(move.getChessMove(), true, color)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * For PGN disambiguation: finds other pieces of the same byte value as sourcePiece, other than
     * the one on sourceSquare, that have a move passing checkMakeMove in check-only mode onto
     * targetSquare, grouped by piece type. For example, with knights on b1 and f3 both able to
     * reach d2, moving the b1 knight gives a map from KNIGHT to {f3}.
     */
    private Map<Piece, Set<Square>> getOtherPiecesThatMoveTo(
    		final byte sourcePiece, 
    		final ChessConstants.Color color, 
    		final Square sourceSquare, 
    		final Square targetSquare)
    {
        assert (sourceSquare != null);
        assert (targetSquare != null);
        assert (color != null);

        final Map<Piece, Set<Square>> ret = new HashMap<>();
        board.foreach(color, new ChessBoard.PieceCallback() {

			@Override
			public boolean doOp(byte piece, Square sq) {
				if (!sq.equals(sourceSquare)) {
					if (piece == sourcePiece) {
						List<LegalMove> legalMoves = ChessConstants.getPiece(piece).generateLegalMoves(sq, board);
		                for (LegalMove move : legalMoves)
		                {
		                	// checkMakeMove runs first and probes every generated move of the
		                	// piece, not only those ending on targetSquare; each probe restores
		                	// the board.
		                	if (checkMakeMove(move.getChessMove(), true, color) && targetSquare.equals(move.getEndSquare())) {
                                Set<Square> squares = ret.get(move.getChessMove().getPiece());
                                if (squares == null) {
                                    squares = new HashSet<>();
                                    ret.put(move.getChessMove().getPiece(), squares);
                                }
                                squares.add(sq);
		                	}
		                }
		            }
		        }
				return false;
			}      	
        });

        return ret;
    }

    private void changeTurn() {
        turn = (turn == ChessConstants.Color.WHITE ? ChessConstants.Color.BLACK : ChessConstants.Color.WHITE);
    }

    /**
     * These four tests decide the FEN castling field: a right counts only while its flag is set
     * and the rook stands on its corner; the king square is not checked.
     */
    private boolean isCastleQueenSideBlackPossible() {
        return queenSideBlackPossible && board.getPieceAt(Square.a8) == ChessConstants.BLACK_ROOK;
    }

    private boolean isCastleKingSideBlackPossible() {
        return kingSideBlackPossible && board.getPieceAt(Square.h8) == ChessConstants.BLACK_ROOK;
    }

    private boolean isCastleQueenSideWhitePossible() {
        return queenSideWhitePossible && board.getPieceAt(Square.a1) == ChessConstants.WHITE_ROOK;
    }

    private boolean isCastleKingSideWhitePossible() {
        return kingSideWhitePossible && board.getPieceAt(Square.h1) == ChessConstants.WHITE_ROOK;
    }

    /**
     * Writes the position as FEN from rank 8 down to rank 1, files a to h, with runs of empty
     * squares as digits; e.g. a rank with only a king on e gives "4K3".
     */
    public String toFEN()
    {
        StringBuffer fen = new StringBuffer();
        for (int rank = 7; rank >= 0; --rank)
        {
            int emptyCnt = 0;
            for (int file = 0; file < 8; ++file)
            {
                byte piece = board.getPieceAt(Square.at(file, rank));
                if (piece == ChessConstants.EMPTY)
                {
                    ++emptyCnt;
                }
                else
                {
                    if (emptyCnt != 0)
                    {
                        fen.append(emptyCnt);
                    }
                    // The run restarts after each piece, so digits never exceed 8.
                    emptyCnt = 0;
                    char fenC = ChessConstants.getFEN(piece);
                    fen.append(fenC);
                }
            }
            if (emptyCnt != 0)
            {
                fen.append(emptyCnt);
            }
            if (rank != 0)
            {
                fen.append('/');
            }
        }
        fen.append(' ');
        fen.append((turn == ChessConstants.Color.WHITE ? 'w' : 'b'));
        fen.append(' ');
        if (!isCastleQueenSideBlackPossible() &&
        	!isCastleKingSideBlackPossible() &&
        	!isCastleQueenSideWhitePossible() &&
        	!isCastleKingSideWhitePossible()
        		)
        {
            fen.append('-');
        }
        else
        {
            if (isCastleKingSideWhitePossible()) {
            	fen.append('K');
            }
            if (isCastleQueenSideWhitePossible()) {
        	    fen.append('Q');
            }
            if (isCastleKingSideBlackPossible()) {
            	fen.append('k');
            }
            if (isCastleQueenSideBlackPossible()) {
            fen.append('q');
            }
        }
        fen.append(' ');
        // The en passant field comes from the board's own marker.
        fen.append(board.getFENEnpassantSquare());

        fen.append(' ');
        // Half-moves since the last pawn move or capture in this game's move list; 0 with no
        // moves. E.g. five moves with the last pawn move at index 2 give 5 - 2 - 1 = 2.
        fen.append((moves.size() == 0 ? 0 : (moves.size() - lastPawnOrCaptureMove - 1)));

        fen.append(' ');
        // Counts from the moves in this game only: 0 or 1 moves give 1, 2 or 3 give 2.
        fen.append((moves.size() / 2 + 1));

        return fen.toString();
    }

    public boolean isEnded()
    {
        return result != null;
    }

    /**
     * Also copied by the copy constructor; see checkMakeMove for its effect.
     */
    public void setValidatePieceCapture(boolean validatePieceCapture) {
        this.validatePieceCapture = validatePieceCapture;
    }

    @Override
	public String toString() {
		return "ChessGame{" +
				"kingSideBlackPossible=" + kingSideBlackPossible +
				", kingSideWhitePossible=" + kingSideWhitePossible +
				", queenSideBlackPossible=" + queenSideBlackPossible +
				", queenSideWhitePossible=" + queenSideWhitePossible +
				", turn=" + turn +
				", previousGamePositions=" + previousGamePositions +
				", board=" + board +
				", lastPawnOrCaptureMove=" + lastPawnOrCaptureMove +
				", moves=" + moves +
				", result=" + result +
				", details=" + details +
				", callbacks=" + callbacks +
				", capturedPieceInfo=" + capturedPieceInfo +
				'}';
	}
}
