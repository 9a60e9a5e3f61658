/*
 * Runs YacpProcessor.main on the example problem collection and checks what it prints, the
 * problemIndex JSON that maps each id to its move count, and the one JSON file written per
 * problem. The files from a full run must also match the tactics assets bundled in the app byte
 * for byte.
 */
package sollerel;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tortenor.ChessProblem;

public class YacpProcessorTest {
    private static final String EXAMPLE = "examples/problems.yaml";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Swaps System.out for a buffer and restores it in finally even when main throws; carriage
     * returns are dropped so the expected text matches on any platform.
     */
    private static String run(String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            YacpProcessor.main(args);
        } finally {
            System.setOut(out);
        }
        return printed.toString("UTF-8").replace("\r", "");
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), UTF_8);
    }

    private static Map<String, Integer> index(File folder) throws Exception {
        return new Gson().fromJson(read(new File(folder, "problemIndex")), new TypeToken<Map<String, Integer>>() {}.getType());
    }

    @Test
    public void writesTheAppTacticsDataFromTheExampleCollection() throws Exception {
        File out = folder.getRoot();
        // The three numbers are the quotas of one-, two- and three-move problems, followed by the
        // input file and the output folder.
        String printed = run("10", "10", "10", EXAMPLE, out.getPath());

        // Problem 402 is reported for an illegal move, and each later line gives the count written
        // for one move number.
        assertEquals("Illegal move for problem 402\n1 movers + 4\n2 movers + 6\n3 movers + 4\n", printed);
        Map<String, Integer> index = index(out);
        Map<String, Integer> expected = new HashMap<>();
        for (String id : new String[] {"101", "102", "103", "104"}) expected.put(id, 1);
        for (String id : new String[] {"201", "202", "203", "204", "205", "206"}) expected.put(id, 2);
        for (String id : new String[] {"301", "302", "303", "304"}) expected.put(id, 3);
        assertEquals(expected, index);
        HashSet<String> files = new HashSet<>(expected.keySet());
        files.add("problemIndex");
        // The folder holds exactly the problem files and the index, with nothing else.
        assertEquals(files, new HashSet<>(Arrays.asList(out.list())));

        // Each file is one problem that the app reads back, #1 with its mates written out, and the
        // app's assets hold exactly this output.
        File assets = new File("src/main/assets/tactics");
        assertEquals(index, index(assets));
        for (String id : index.keySet()) {
            String json = read(new File(out, id));
            ChessProblem problem = new Gson().fromJson(json, ChessProblem.class);
            assertEquals(id, problem.id);
            // The cast unboxes the index value so that it is compared as a number with the int
            // stipulation.
            assertEquals((int) index.get(id), problem.stipulation);
            assertFalse(problem.solution.nodes.isEmpty());
            problem.validate();
            assertEquals(json, read(new File(assets, id)));
        }
    }

    @Test
    public void stopsReadingOnceEveryQuotaIsFull() throws Exception {
        File out = folder.getRoot();
        // Quotas 1, 0 and 2 give problem 101, no two-movers, and 301 and 302; the four files are
        // those three problems plus the index.
        assertEquals("1 movers + 1\n2 movers + 0\n3 movers + 2\n", run("1", "0", "2", EXAMPLE, out.getPath()));
        Map<String, Integer> expected = new HashMap<>();
        expected.put("101", 1);
        expected.put("301", 3);
        expected.put("302", 3);
        assertEquals(expected, index(out));
        assertEquals(4, out.list().length);
    }
}
