/*
 * Builds problems from YAML entries with SollerelProblemParser and checks the solution tree it
 * prints, the id, stipulation and starting FEN, and that validate accepts the result. Other tests
 * cover YACP notation, colon captures, helpmates and repeated ids sent to the ignore set, the
 * messages for malformed entries, and SollerelReader splitting a stream on "---" lines.
 */
package sollerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import tortenor.ChessConstants;
import tortenor.ChessMove;
import tortenor.ChessProblem;
import tortenor.ChessProblemTracker;

public class SollerelProblemParserTest {
    /**
     * White Ke2, Ra8 and Bd2 against black Kh3 and Pd7; the solutions written for entry() assume
     * this position.
     */
    private static final String POSITION = "algebraic:\n  white: [Ke2, Ra8, Bd2]\n  black: [Kh3, Pd7]\n";

    private static String entry(int id, String stipulation, String solution) {
        // A null solution leaves out the solution key; otherwise every solution line is indented
        // two spaces so it stays inside the YAML block scalar.
        return "id: " + id + "\nstipulation: \"" + stipulation + "\"\n" + POSITION
                + (solution == null ? "" : "solution: |\n  " + solution.replace("\n", "\n  ") + "\n");
    }

    @Test
    public void buildsEachVariationOnceUnderItsWhiteMove() throws Exception {
        SollerelProblemParser parser = new SollerelProblemParser(entry(7, "#3",
                "1.Kf3! (zugzwang)\n1...d6/d5/Kh4 2.Rh8#\n1...Kh2 2.Bf4+\n2...Kh3 3.Rh8#\n2...Kh1/Kg1 3.Ra1#"));
        // Each level is indented four more spaces and lists its alternatives separated by "/". The
        // replies d6, d5 and Kh4 share one node, while Kh2 gets its own because a different white
        // move follows it.
        assertEquals("Kf3!/\n    d6/d5/Kh4/\n        Rh8#/\n    Kh2/\n        Bf4+/\n"
                + "            Kh3/\n                Rh8#/\n            Kh1/Kg1/\n                Ra1#/\n",
                parser.getSolution().toString());
        ChessProblem problem = parser.getProblem();
        assertEquals("7", problem.id);
        assertEquals(3, problem.stipulation);
        // Ra8 alone on rank 8 gives "R7", Pd7 gives "3p4", Kh3 gives "7k", and Bd2 with Ke2 gives
        // "3BK3"; white moves, with no castling rights or en passant square.
        assertEquals("R7/3p4/8/8/8/7k/3BK3/8 w - - 0 1", problem.startingPosition);
        problem.validate();
    }

    @Test
    public void convertsYacpNotation() throws Exception {
        // S is a knight, and a trailing piece letter is a promotion.
        SollerelProblemParser knight = new SollerelProblemParser("id: 3\nstipulation: \"#2\"\nalgebraic:\n"
                + "  white: [Ka2, Rf7, Bd6, Sb8]\n  black: [Ka8, Pc4, Pf6]\nsolution: \"1.Sc6! (zugzwang)\\n1...c3/f5 2.Ra7#\"\n");
        assertEquals("Nc6!/\n    c3/f5/\n        Ra7#/\n", knight.getSolution().toString());
        SollerelProblemParser promotion = new SollerelProblemParser("id: 4\nstipulation: \"#2\"\nalgebraic:\n"
                + "  white: [Kg6, Rf1, Ba3, Pe7]\n  black: [Kg8, Rc8]\nsolution: |\n  1.Rf8+ (key)\n  1...Rxf8 2.exf8Q#/exf8R#\n");
        // The promotion piece gains an "=", so exf8Q# becomes exf8=Q#.
        assertEquals("Rf8+/\n    Rxf8/\n        exf8=Q#/exf8=R#/\n", promotion.getSolution().toString());
        knight.getProblem().validate();
        promotion.getProblem().validate();
    }

    @Test
    public void colonCaptureIsStoredAsACaptureTheBoardCanPlay() throws Exception {
        SollerelProblemParser parser = new SollerelProblemParser("id: 8\nstipulation: \"#2\"\nalgebraic:\n"
                + "  white: [Kg1, Re1, Re2, Pf2, Pg2, Ph2]\n  black: [Kg8, Qd8, Re8, Pf7, Pg7, Ph7]\n"
                + "solution: |\n  1.R:e8+ (key)\n  1...Q:e8 2.Re1:e8#\n");
        // Each ":" becomes "x", and the origin square in Re1:e8 is kept.
        assertEquals("Rxe8+/\n    Qxe8/\n        Re1xe8#/\n", parser.getSolution().toString());
        ChessProblemTracker tracker = new ChessProblemTracker(parser.getProblem(), false);
        // The plain move to e8 is refused, so the key was stored as a capture; the three capturing
        // moves then finish the problem.
        assertFalse(tracker.isValidMove(new ChessMove("Re2-e8", ChessConstants.Color.WHITE, ChessConstants.MoveFormat.LAN)));
        tracker.makeMove(new ChessMove("Re2xe8", ChessConstants.Color.WHITE, ChessConstants.MoveFormat.LAN), true);
        tracker.makeMove(new ChessMove("Qd8xe8", ChessConstants.Color.BLACK, ChessConstants.MoveFormat.LAN), true);
        tracker.makeMove(new ChessMove("Re1xe8", ChessConstants.Color.WHITE, ChessConstants.MoveFormat.LAN), true);
        assertTrue(tracker.isDone());
    }

    @Test
    public void ignoresHelpmatesAndLaterEntriesWithTheirId() throws Exception {
        Set<Integer> ignored = new HashSet<>();
        SollerelProblemParser helpmate = new SollerelProblemParser(ignored, entry(5, "h#2", "1.Kg2 Rh8 2.Kh1 Bc3#"));
        assertNull(helpmate.getProblem());
        assertEquals(Collections.singleton(5), ignored);
        // Id 5 is already in the set, so even this mate-in-one entry gives no problem.
        assertNull(new SollerelProblemParser(ignored, entry(5, "#1", null)).getProblem());
    }

    @Test
    public void rejectsBadFormats() {
        String[][] cases = {
                {"id: 1\n" + POSITION, "(stipulation)"},
                {"id: 1\nstipulation: \"#2\"\n", "(algebraic)"},
                {"id: 1\nstipulation: \"#1\"\nalgebraic:\n  black: [Kh3]\n", "(white)"},
                {entry(1, "#2", null), "(solution)"},
                {entry(1, "#2", "Kf3! (zugzwang)"), "(solution first line)"},
                {entry(1, "#3", "1.Kf3!\n2...Kh3 3.Rh8#"), "Parent move not found"},
                {entry(1, "#2", "1.Kf3!\n1...Kh2 2.Bf4+\n3...Kh3 4.Rh8#"), "(solution subsequent lines)"},
        };
        for (String[] c : cases) {
            Exception e = assertThrows(RuntimeException.class, () -> new SollerelProblemParser(c[0]));
            assertTrue(c[1] + " <- " + e.getMessage(), e.getMessage().contains(c[1]));
        }
        // "#2+" is not a plain count of moves.
        assertThrows(NumberFormatException.class, () -> new SollerelProblemParser(entry(1, "#2+", "1.Kf3!")));
    }

    @Test
    public void readerSplitsOnSeparatorsAndSkipsEntriesItCannotUse() throws Exception {
        // Entries 1 and 4 are complete; entry 2 has neither a position nor a solution, and entry 3
        // is a helpmate.
        String text = "---\n" + entry(1, "#1", null) + "---\n" + "id: 2\nstipulation: \"#2\"\n"
                + "---\n" + entry(3, "h#2", "1.Kg2 Rh8 2.Kh1 Bc3#") + "---\n" + entry(4, "#1", null);
        SollerelReader reader = new SollerelReader(new StringReader(text));
        assertEquals("1", reader.nextProblem().id);
        // Neither entry 2 nor entry 3 yields a problem, so the one after 1 is 4.
        assertEquals("4", reader.nextProblem().id);
        assertNull(reader.nextProblem());
        // Only the helpmate's id is listed; the incomplete entry 2 is passed over without being
        // recorded.
        assertEquals(Collections.singleton(3), reader.getIgnoreList());
        reader.close();
    }
}
