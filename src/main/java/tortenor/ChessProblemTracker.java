/*
 * Tracks a player's progress through a chess problem's solution tree on a live ChessGame. reset
 * builds the game from the starting FEN and points validNodes at the tree's root nodes.
 * prepareChessMoves turns those nodes' PGN strings into a map from ChessMove to owning node, which
 * isValidMove and makeMove search by PGN text. A matched move advances validNodes to that node's
 * children, and the map is then rebuilt. For stipulation 1 without stipulation1Precomputed, a move
 * is judged by playing it and testing for mate.
 */
package tortenor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the move logic for the chess problem being solved.
 */
public class ChessProblemTracker implements Serializable {
    private static final Logger logger = LoggerFactory.getLogger(ChessProblemTracker.class);

    /**
     * Keys are the moves playable now; values are the tree node each came from, or null in live
     * mate-in-one mode.
     */
    public Map<ChessMove, SolutionTree.SolutionTreeNode> chessMoves;
    /**
     * Current frontier of the solution tree; it is empty once the moves played have reached a
     * leaf.
     */
    public List<SolutionTree.SolutionTreeNode> validNodes;
    public ChessGame game;
    /**
     * When false and stipulation is 1, mate is tested on the board rather than looked up in the
     * tree.
     */
    private final boolean stipulation1Precomputed;
    public final ChessProblem problem;

    public ChessProblemTracker(ChessProblem problem, boolean stipulation1Precomputed) {
        assert problem != null;
        logger.info(String.format("ChessProblemTracker created for problem '%s'", problem.id));
        this.stipulation1Precomputed = stipulation1Precomputed;
        this.problem = problem;
        reset();
    }
    public void reset()
    {
        game = new ChessGame(problem.startingPosition, ChessConstants.ChessBoardFormat.FEN);
        game.setValidatePieceCapture(false);
        // Same list object as the problem's root nodes, so a node added through
        // problem.solution.nodes is also seen here.
        this.validNodes = problem.solution.nodes;
        assert validNodes != null;
        assert validNodes.size() > 0 || problem.stipulation == 1;
        prepareChessMoves();
    }

    public boolean isValidMove(ChessMove move) {
        assert move != null;
        if (problem.stipulation != 1 || stipulation1Precomputed) {
            for(ChessMove chessMove: chessMoves.keySet())
            {
                // Moves match when their PGN in the current position is equal, so ChessMove
                // equality is not relied on.
                if(game.getPgnForMove(move).equals(game.getPgnForMove(chessMove))) {
                    return true;
                }
            }
            return false;
        }
        else
        {
            // The trial move is made on the live game between saveState and reset.
            game.saveState();
            game.makeMove(move);
            boolean ismate = game.isMate();
            game.reset();
            return ismate;
        }
    }

    public boolean isDone() {
        if(!stipulation1Precomputed && problem.stipulation == 1)
        {
            return game.isMate();
        }
        // An empty frontier means the last move reached a leaf of the tree.
        return validNodes.size() == 0;
    }

    public void makeMove(ChessMove move,boolean makeMoveInBoard) {
        assert move != null;
        // In live mate-in-one mode, a mating move is played without advancing validNodes, and so
        // is any move once the position is already mate.
        if(!stipulation1Precomputed && problem.stipulation == 1 && (game.isMate() || isValidMove(move)))
        {
            if(makeMoveInBoard) game.makeMove(move);
            return;
        }
        for(Map.Entry<ChessMove, SolutionTree.SolutionTreeNode> entry : chessMoves.entrySet()) {
            // PGN is taken before the board changes, since it depends on the current position.
            if(game.getPgnForMove(move).equals(game.getPgnForMove(entry.getKey())))
            {
                if(makeMoveInBoard) game.makeMove(move);
                this.validNodes = entry.getValue().nextMoves;
                // When makeMoveInBoard is false the map is left as it was; call moveCompleted once
                // the board shows the move.
                if(makeMoveInBoard) prepareChessMoves();
                return;
            }
        }
        throw new IllegalArgumentException("Move is invalid "+move);
    }

    public void moveCompleted()
    {
        assert validNodes!=null;
        prepareChessMoves();
    }
    public Set<ChessMove> getMoves() {
        // Key set of the current map; each rebuild makes a new map, so a set held across moves
        // goes stale.
        return this.chessMoves.keySet();
    }
    /**
     * PGN is resolved against game, so this must run after the board has reached the position. The
     * new node goes into problem.solution.nodes, which validNodes points to after reset, once: only
     * while that list is still empty.
     */
    private void prepareChessMoves() {
        chessMoves = new HashMap<>();
        if (problem.stipulation == 1 && !stipulation1Precomputed) {
            Collection<ChessMove> mateInOneMoves = problem.getMateInOneMoves();
            List<SolutionTree.SolutionMove> solnMoves = new ArrayList<>();
            for (ChessMove move : mateInOneMoves) {
                // No tree node backs these moves.
                chessMoves.put(move, null);
                solnMoves.add(new SolutionTree.SolutionMove(game.getPgnForMove(move), move.color));
            }
            SolutionTree.SolutionTreeNode newNode = new SolutionTree.SolutionTreeNode(solnMoves);
            if (problem.solution.nodes.isEmpty()) problem.solution.nodes.add(newNode);
        } else {
            for (SolutionTree.SolutionTreeNode node : validNodes) {
                for (SolutionTree.SolutionMove move : node.moves) {
                    // Parsed against game, so the board must already be in the frontier's
                    // position; moves that give equal keys keep the later node.
                    ChessMove validMove = new ChessMove(move.move, move.color, ChessConstants.MoveFormat.PGN, game);
                    chessMoves.put(validMove, node);
                }
            }
        }
    }

}
