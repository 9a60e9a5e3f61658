/*
 * Drives ChessProblemTracker through a hand-built two-mover and through a mate-in-one found on the
 * board. The first test checks that only tree moves and the named promotions are accepted, that
 * Black's listed replies are offered, and that reset restores the start. The second checks that
 * computed mode accepts only mating moves and writes them into the problem's solution, which a
 * solution-following tracker then accepts.
 */
package tortenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class ChessProblemTrackerTest {
    /**
     * After the key Rg1 cuts off the g-file, Black has exactly three replies: c2, Kh6 and Kh4.
     */
    private static final String START = "8/7P/3B4/1K5k/8/2p5/8/3R4 w - - 0 1";

    private static ChessMove lan(String move, ChessConstants.Color color) {
        return new ChessMove(move, color, ChessConstants.MoveFormat.LAN);
    }

    /**
     * A set, so the comparison ignores the order in which the tracker lists its moves.
     */
    private static Set<String> lans(ChessProblemTracker tracker) {
        Set<String> ret = new HashSet<>();
        for (ChessMove move : tracker.getMoves()) ret.add(move.getLAN());
        return ret;
    }

    /** 1.Rg1! c2/Kh6/Kh4 2.h8=Q#/h8=R#, as the app reads it. */
    private static ChessProblem twoMover() {
        // A node's moves are alternatives for one ply, and its nextMoves follow whichever is
        // played. The three replies therefore share the one node of mates.
        SolutionTree tree = new SolutionTree();
        // The "!" annotation is dropped when the tracker offers this move, as the check after
        // reset shows.
        SolutionTree.SolutionTreeNode key = new SolutionTree.SolutionTreeNode(new SolutionTree.SolutionMove("Rg1!", ChessConstants.Color.WHITE));
        SolutionTree.SolutionTreeNode replies = new SolutionTree.SolutionTreeNode(new SolutionTree.SolutionMove("c2", ChessConstants.Color.BLACK));
        replies.moves.add(new SolutionTree.SolutionMove("Kh6", ChessConstants.Color.BLACK));
        replies.moves.add(new SolutionTree.SolutionMove("Kh4", ChessConstants.Color.BLACK));
        SolutionTree.SolutionTreeNode mates = new SolutionTree.SolutionTreeNode(new SolutionTree.SolutionMove("h8=Q#", ChessConstants.Color.WHITE));
        mates.moves.add(new SolutionTree.SolutionMove("h8=R#", ChessConstants.Color.WHITE));
        tree.nodes.add(key);
        key.nextMoves.add(replies);
        replies.nextMoves.add(mates);
        return new ChessProblem("201", START, tree, ChessConstants.Color.WHITE, 2);
    }

    @Test
    public void acceptsOnlySolutionMovesThroughTheTreeAndResets() {
        ChessProblemTracker tracker = new ChessProblemTracker(twoMover(), true);
        // A legal rook move that is not the key.
        assertFalse(tracker.isValidMove(lan("Rd1-d2", ChessConstants.Color.WHITE)));
        assertThrows(IllegalArgumentException.class, () -> tracker.makeMove(lan("Rd1-d2", ChessConstants.Color.WHITE), true));
        assertTrue(tracker.isValidMove(lan("Rd1-g1", ChessConstants.Color.WHITE)));

        tracker.makeMove(lan("Rd1-g1", ChessConstants.Color.WHITE), true);
        assertFalse(tracker.isDone());
        // The SAN replies come back as LAN, e.g. "c2" as "c3-c2".
        assertEquals(new HashSet<>(Arrays.asList("c3-c2", "Kh5-h6", "Kh5-h4")), lans(tracker));
        tracker.makeMove(lan("Kh5-h4", ChessConstants.Color.BLACK), true);

        // Only the promotions the solution names are accepted.
        assertFalse(tracker.isValidMove(lan("h7-h8=N", ChessConstants.Color.WHITE)));
        assertTrue(tracker.isValidMove(lan("h7-h8=R", ChessConstants.Color.WHITE)));
        tracker.makeMove(lan("h7-h8=Q", ChessConstants.Color.WHITE), true);
        assertTrue(tracker.isDone());
        assertTrue(tracker.game.isMate());

        tracker.reset();
        // The full FEN must match here, counters included.
        assertEquals(START, tracker.game.toFEN());
        assertFalse(tracker.isDone());
        assertEquals(Collections.singleton("Rd1-g1"), lans(tracker));
    }

    @Test
    public void mateInOneIsFoundOnTheBoardAndKeptAsTheSolution() {
        // As a rook or queen, fxg8 checks h8 with g8 guarded by the bishop on d5 and g7 by the
        // king. The pawn on h7 blocks h7. A knight on g8 or f8=Q gives no mate.
        ChessProblem problem = new ChessProblem("103", "6rk/5P1p/5K2/p2B4/P7/8/8/8 w - - 0 1", new SolutionTree(), ChessConstants.Color.WHITE, 1);
        ChessProblemTracker computed = new ChessProblemTracker(problem, false);
        assertFalse(computed.isValidMove(lan("f7-f8=Q", ChessConstants.Color.WHITE)));
        assertFalse(computed.isValidMove(lan("f7xg8=N", ChessConstants.Color.WHITE)));
        assertTrue(computed.isValidMove(lan("f7xg8=R", ChessConstants.Color.WHITE)));
        // The mates become the solution that YacpProcessor writes and the app's tracker follows,
        // once, however often the tracker is reset.
        computed.reset();
        // The two mates stand as alternatives of one node, each with its result.
        assertEquals("fxg8=Q# 1-0/fxg8=R# 1-0/\n", problem.solution.toString());

        // Reuses the problem object that now holds the computed solution.
        ChessProblemTracker app = new ChessProblemTracker(problem, true);
        app.makeMove(lan("f7xg8=R", ChessConstants.Color.WHITE), true);
        assertTrue(app.isDone());
    }
}
