/*
 * Tests the problem picker. A manager is built from a map of problem id to stipulation number. It
 * hands out an unsolved problem for a requested number, keeps the solved ids in order, and saves
 * and loads them through streams. In the fixture, ids a and b share number 1 and c alone has
 * number 2.
 */
package tortenor;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ChessProblemManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static ChessProblemManager manager() {
        Map<String, Integer> index = new HashMap<>();
        index.put("a", 1);
        index.put("b", 1);
        index.put("c", 2);
        return new ChessProblemManager(index);
    }

    @Test
    public void choiceSolvedListAndSaveLoad() throws Exception {
        ChessProblemManager manager = manager();
        manager.problemSolved("a");
        // Ten rounds make a lucky pick unlikely: with a solved, b is the only unsolved problem for
        // 1.
        for (int i = 0; i < 10; i++) {
            assertEquals("b", manager.nextProblem(1));
            assertEquals("c", manager.nextProblem(2));
        }

        File file = folder.newFile("solved");
        manager.saveSolvedProblems(new FileOutputStream(file));
        ChessProblemManager loaded = manager();
        // A fresh manager that loads the saved list must skip a as well.
        loaded.loadSolvedProblems(new FileInputStream(file));
        assertEquals("b", loaded.nextProblem(1));

        manager.problemSolved("b");
        manager.problemSolved("a");
        // Solving a a second time adds no second entry. The iterator starts at the end, so
        // previous walks from the latest id back to the first.
        ListIterator<String> solved = manager.getSolvedProblemsIterator();
        assertEquals("b", solved.previous());
        assertEquals("a", solved.previous());
        assertFalse(solved.hasPrevious());
    }

    @Test
    public void allSolvedStartsOverAndUnknownStipulationRejected() {
        ChessProblemManager manager = manager();
        manager.problemSolved("a");
        manager.problemSolved("b");
        // With both number-1 problems solved, either one may be offered again.
        String first = manager.nextProblem(1);
        assertTrue(first.equals("a") || first.equals("b"));
        manager.problemSolved("a");
        // Solving a once more leaves b as the only choice.
        assertEquals("b", manager.nextProblem(1));
        try {
            // No id in the fixture has number 3, so the call must throw.
            manager.nextProblem(3);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
