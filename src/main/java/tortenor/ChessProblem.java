/*
 * Checks a chess problem, given as a FEN position, side to move, stipulation and solution tree, by
 * replaying moves on ChessGame instances. getMateInOneMoves tries each legal move of the side to
 * move between saveState and reset and keeps those after which isMate holds. validate uses that
 * search when the stipulation is 1. It then walks every solution branch from a game built fresh
 * from the FEN, parsing each move as PGN against the game it is played on. toJson serializes the
 * fields with Gson.
 */
package tortenor;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChessProblem implements Serializable {
    private static final Logger logger = LoggerFactory.getLogger(ChessProblem.class);

    public final String id;
    public final String startingPosition;
    public final SolutionTree solution;
    public final ChessConstants.Color turn;
    public final int stipulation;

    public ChessProblem(String id, String startingPosition, SolutionTree solution, ChessConstants.Color turn, int stipulation) {
        this.id = id;
        this.startingPosition = startingPosition;
        this.solution = solution;
        this.turn = turn;
        this.stipulation = stipulation;
    }

    /**
     * Only moves that pass checkMakeMove are played. The position is saved before each trial and
     * restored with reset after it, so every candidate starts from the starting position. A
     * promotion is tried four times, once per promotion piece, and each one that gives mate is
     * added separately, so one pawn move can yield up to four results.
     */
    Collection<ChessMove> getMateInOneMoves() {
        Collection<ChessMove> ret = new ArrayList<>();
        ChessGame g = new ChessGame(startingPosition, ChessConstants.ChessBoardFormat.FEN);
        List<LegalMove> legalMoves = g.getAllLegalMoves(turn);
        for (LegalMove move : legalMoves) {
            if(g.checkMakeMove(move.getChessMove(), true, turn)) {
                if(move.isPromotion()) {
                    g.saveState();
                    ChessMove chessMove = move.getChessMove();
                    chessMove.setPromotionPiece(ChessConstants.Piece.BISHOP);
                    g.makeMove(chessMove);
                    if(g.isMate()) {
                        ret.add(chessMove);
                    }
                    g.reset();
                    g.saveState();
                    chessMove = move.getChessMove();
                    chessMove.setPromotionPiece(ChessConstants.Piece.QUEEN);
                    g.makeMove(chessMove);
                    if (g.isMate()) {
                        ret.add(chessMove);
                    }
                    g.reset();
                    g.saveState();
                    chessMove = move.getChessMove();
                    chessMove.setPromotionPiece(ChessConstants.Piece.KNIGHT);
                    g.makeMove(chessMove);
                    if (g.isMate()) {
                        ret.add(chessMove);
                    }
                    g.reset();
                    g.saveState();
                    chessMove = move.getChessMove();
                    chessMove.setPromotionPiece(ChessConstants.Piece.ROOK);
                    g.makeMove(chessMove);
                    if (g.isMate()) {
                        ret.add(chessMove);
                    }
                    g.reset();
                } else {
                    g.saveState();
                    g.makeMove(move.getChessMove());
                    if (g.isMate()) {
                        ret.add(move.getChessMove());
                    }
                    g.reset();
                }
            }
        }
        return ret;
    }

    public void validate() {
        // An empty mate-in-one result fails only problems whose stipulation is exactly 1; other
        // stipulations skip this search.
        if(stipulation == 1 && getMateInOneMoves().size() == 0) {
            throw new RuntimeException("No mate(s) in one soluton found for problem with stipulation #1");
        }
        for(SolutionTree.SolutionTreeNode node : solution.nodes) {
            // Each top-level node gets its own game built from the FEN, so branches don't see each
            // other's moves.
            ChessGame g = new ChessGame(startingPosition, ChessConstants.ChessBoardFormat.FEN);
            g.setValidatePieceCapture(false);
            validateSolution(g, node);
        }
    }

    private static void validateSolution(ChessGame game, SolutionTree.SolutionTreeNode parent) {
        assert game != null;
        assert parent != null;
        for(SolutionTree.SolutionMove move : parent.moves) {
            // A new game built from the parent's game for each move keeps sibling moves of the
            // same node starting from the same position.
            ChessGame g = new ChessGame(game);
            if(logger.isDebugEnabled()) logger.debug(String.format("Validating move '%s'", move.move));
            // The game is passed to the PGN constructor because the move's start square is looked
            // up among its legal moves; a move that matches none throws IllegalArgumentException
            // and stops validation.
            g.makeMove(new ChessMove(move.move, move.color, ChessConstants.MoveFormat.PGN, g));

            // Every child node is replayed after each move of the parent, not only after one
            // particular move.
            for(SolutionTree.SolutionTreeNode node : parent.nextMoves) {
                validateSolution(g, node);
            }
        }
    }

    public String toJson() throws Exception {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ChessProblem that = (ChessProblem) o;

        // Stipulation is compared neither here nor in hashCode, so problems that differ only in
        // stipulation are equal.
        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (solution != null ? !solution.equals(that.solution) : that.solution != null)
            return false;
        if (startingPosition != null ? !startingPosition.equals(that.startingPosition) : that.startingPosition != null)
            return false;
        if (turn != that.turn) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (startingPosition != null ? startingPosition.hashCode() : 0);
        result = 31 * result + (solution != null ? solution.hashCode() : 0);
        result = 31 * result + (turn != null ? turn.hashCode() : 0);
        return result;
    }
}
