/*
 * Picks chess problem ids at random by stipulation and records which ones have been solved. The
 * constructor inverts the id-to-stipulation map into lists of ids per stipulation. problemSolved
 * adds an id to a set and, on its first addition only, appends it to an ordered list; nextProblem
 * draws from the ids that are not in the set. The set can be saved and loaded as a Gson JSON array
 * of strings; loading replaces the set but leaves the ordered list untouched.
 */
package tortenor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class ChessProblemManager {
    private static Random random = new Random();
    private LinkedList<String> solvedProblemsList = new LinkedList<>();
    /**
     * Decides which ids nextProblem skips, while solvedProblemsList keeps the order in which ids
     * were solved, for the iterator.
     */
    private Set<String> solvedProblems;
    public final Map<String, Integer> id2stipulation;
    public final Map<Integer, List<String>> stipulation2id;

    public ChessProblemManager(Map<String, Integer> id2stipulation) {
        assert id2stipulation != null;
        assert id2stipulation.size() > 0;

        solvedProblems = new HashSet<>();
        this.id2stipulation = id2stipulation;
        stipulation2id = new HashMap<>();
        for(Map.Entry<String, Integer> e : id2stipulation.entrySet()) {
            List<String> s = stipulation2id.get(e.getValue());
            if(s == null) {
                s = new ArrayList<>();
                stipulation2id.put(e.getValue(), s);
            }
            s.add(e.getKey());
        }
    }

    public ListIterator<String> getSolvedProblemsIterator() {
        assert solvedProblemsList.size() > 0;
        // The iterator starts past the last element, so previous() returns the most recently
        // solved id first.
        return solvedProblemsList.listIterator(solvedProblemsList.size());
    }

    public void loadSolvedProblems(FileInputStream stream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        try {
            StringBuilder builder = new StringBuilder();
            String line;
            while((line = reader.readLine()) != null) {
                builder.append(line).append('\n');
            }

            Gson gson = new Gson();
            // The whole stream is read before parsing; closing the reader also closes the given
            // stream, and errors from closing are ignored.
            solvedProblems = gson.fromJson(builder.toString(), new TypeToken<Set<String>>(){}.getType());
        } finally {
            try {
                reader.close();
            } catch (Exception ex) {
                // ignore
            }
        }
    }

    public void saveSolvedProblems(FileOutputStream stream) throws IOException {
        BufferedOutputStream bStream = new BufferedOutputStream(stream);
        try {
            Gson gson = new Gson();
            String json = gson.toJson(solvedProblems);
            // getBytes encodes the JSON in the platform's default charset.
            bStream.write(json.getBytes());
        } finally {
            try {
                bStream.close();
            } catch (Exception ex) {
                // ignore
            }
        }
    }

    public void problemSolved(String id) {
        assert id != null;
        assert id.length() != 0;

        // The set's add result keeps duplicates out of the ordered list.
        if(solvedProblems.add(id)) {
            solvedProblemsList.addLast(id);
        }
    }

    public String nextProblem(int stipulation) {
        assert stipulation >= 0;

        if (!stipulation2id.containsKey(stipulation))
            throw new IllegalArgumentException("stipulation");
        List<String> ids = stipulation2id.get(stipulation);
        Set<String> remaining = new HashSet<>();
        for(String id : ids) {
            if (!solvedProblems.contains(id)) {
                remaining.add(id);
            }
        }

        // all problems of this stipulation solved: start over
        if(remaining.isEmpty()) {
            // Only this stipulation's ids are cleared from the set; the ordered list keeps them.
            for(String id : ids) {
                solvedProblems.remove(id);
            }
            remaining.addAll(ids);
        }

        assert remaining.size() > 0;

        // The draw is uniform over the remaining ids: with ids a, b and c and a already solved,
        // remaining is {b, c} and nextInt(2) picks one of the two.
        int idx = random.nextInt(remaining.size());
        return (String)remaining.toArray()[idx];
    }
}
