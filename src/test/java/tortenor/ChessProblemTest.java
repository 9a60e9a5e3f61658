/*
 * Checks ChessProblem and ChessProblemTracker from end to end. A two-move problem read from JSON
 * is validated, round-tripped and solved move by move, then reset. A mate-in-one with an empty
 * solution tree has its mates found on the board and carried into the JSON. Validate must reject
 * problems whose solution is missing or illegal.
 */
package tortenor;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.google.gson.Gson;

import tortenor.ChessConstants.Color;
import tortenor.ChessConstants.MoveFormat;

public class ChessProblemTest {
    // White mates in two: 1.Kb6 Kb8 2.Rh8#
    static final String MATE_IN_TWO = "{\"id\":\"7\",\"startingPosition\":\"k7/8/2K5/8/8/8/8/7R w - - 0 1\","
            + "\"solution\":{\"nodes\":[{\"moves\":[{\"move\":\"Kb6\",\"color\":\"WHITE\"}],\"nextMoves\":["
            + "{\"moves\":[{\"move\":\"Kb8\",\"color\":\"BLACK\"}],\"nextMoves\":["
            + "{\"moves\":[{\"move\":\"Rh8#\",\"color\":\"WHITE\"}],\"nextMoves\":[]}]}]}]},"
            + "\"turn\":\"WHITE\",\"stipulation\":2}";

    static ChessProblem fromJson(String json) {
        return new Gson().fromJson(json, ChessProblem.class);
    }

    static ChessMove lan(String move, Color color) {
        return new ChessMove(move, color, MoveFormat.LAN);
    }

    /** One move the way the tactics screen makes it: check, tell the tracker, play it on the shared board, complete. */
    static void move(ChessProblemTracker tracker, ChessMove move) {
        // The false flag leaves the tracker's board alone, so the helper plays the move on
        // tracker.game itself; a makeMove with true is not followed by a board move, yet still
        // ends in mate.
        tracker.makeMove(move, false);
        tracker.game.makeMove(lan(move.getLAN(), move.color));
        tracker.moveCompleted();
    }

    @Test
    public void problemSolvedThroughTracker() throws Exception {
        ChessProblem problem = fromJson(MATE_IN_TWO);
        problem.validate();
        // The round trip holds only if equals covers every field that toJson writes.
        assertEquals(problem, fromJson(problem.toJson()));

        ChessProblemTracker tracker = new ChessProblemTracker(problem, true);
        // Kc6-b7 would stand next to the king on a8, so it is both illegal and off the solution.
        assertFalse(tracker.isValidMove(lan("Kc6-b7", Color.WHITE)));
        try {
            // Rh1-h7 is legal but is not the key, and with true makeMove throws for it rather than
            // ignoring it.
            tracker.makeMove(lan("Rh1-h7", Color.WHITE), true);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertTrue(tracker.isValidMove(lan("Kc6-b6", Color.WHITE)));
        move(tracker, lan("Kc6-b6", Color.WHITE));
        assertFalse(tracker.isDone());

        assertEquals(1, tracker.getMoves().size());
        // The reply comes back converted from the tree's SAN "Kb8" to LAN.
        ChessMove reply = tracker.getMoves().iterator().next();
        assertEquals("Ka8-b8", reply.getLAN());
        move(tracker, reply);
        assertFalse(tracker.isDone());

        tracker.makeMove(lan("Rh1-h8", Color.WHITE), true);
        assertTrue(tracker.isDone());
        assertTrue(tracker.game.isMate());

        tracker.reset();
        assertFalse(tracker.isDone());
        // The first 21 characters are the piece placement and the side to move, so castling rights
        // and move counters are not compared.
        assertEquals("k7/8/2K5/8/8/8/8/7R w", tracker.game.toFEN().substring(0, 21));
        assertTrue(tracker.isValidMove(lan("Kc6-b6", Color.WHITE)));
    }

    @Test
    public void mateInOneFoundComputedAndPrecomputed() throws Exception {
        // Queen and rook promotions on c8 mate along the eighth rank while Kb6 covers a7 and b7.
        // The tree is empty, so these mates can only come from the board.
        ChessProblem problem = new ChessProblem("9", "k7/2P5/1K6/8/8/8/8/8 w - - 0 1", new SolutionTree(), Color.WHITE, 1);
        problem.validate();
        List<String> mates = new ArrayList<>();
        for (ChessMove m : problem.getMateInOneMoves()) mates.add(m.getLAN());
        assertEquals(2, mates.size());
        assertTrue(mates.contains("c7-c8=Q") && mates.contains("c7-c8=R"));

        // computed mode, as YacpProcessor uses it: moves are judged on the board, and the mates
        // join the solution that goes into the JSON
        ChessProblemTracker computed = new ChessProblemTracker(problem, false);
        assertFalse(computed.isValidMove(lan("c7-c8=B", Color.WHITE)));
        assertTrue(computed.isValidMove(lan("c7-c8=Q", Color.WHITE)));

        ChessProblemTracker precomputed = new ChessProblemTracker(fromJson(problem.toJson()), true);
        assertFalse(precomputed.isValidMove(lan("c7-c8=N", Color.WHITE)));
        precomputed.makeMove(lan("c7-c8=R", Color.WHITE), true);
        assertTrue(precomputed.isDone());
        assertTrue(precomputed.game.isMate());
    }

    @Test
    public void validateRejectsProblemsWithoutTheirSolution() {
        try {
            // No mate in one exists here, and an empty solution gives validate nothing to accept.
            new ChessProblem("10", "k7/8/1K6/8/8/8/8/6B1 w - - 0 1", new SolutionTree(), Color.WHITE, 1).validate();
            fail("no mate in one");
        } catch (RuntimeException expected) {
        }
        try {
            // After Kb6, the reply Kb7 would put the kings side by side, so the solution itself
            // holds an illegal move.
            fromJson(MATE_IN_TWO.replace("Kb8", "Kb7")).validate();
            fail("illegal solution move");
        } catch (IllegalArgumentException expected) {
        }
    }
}
