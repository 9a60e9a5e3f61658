package tortanix.client;

import android.content.Context;
import android.util.Log;

import tortenor.ChessProblem;
import tortenor.ChessProblemManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ListIterator;
import java.util.Map;

/**
 * Singelton class for tactics problem database management.
 */
public class TacticsManager
{

    /**
     * Name of the app-private file that save() writes and load() reads.
     */
    public static final String FILENAME_TACTICS_MANAGER_SOLVED_PROBLEMS = "tacticsManagerSolvedProblems";

    /** Single static instance of the manager. */
    public static final TacticsManager instance = new TacticsManager();

    /**
     * Get a global Java object for managing tactics problems.
     * 
     * @return - tactics problem manager.
     */
    public static TacticsManager getInstance()
    {
        // The instance is created with the class, so all callers share one manager, iterator and
        // saved problem id.
        return instance;
    }

    private ChessProblemManager manager;

    private ListIterator<String> problemIterator = null;

    // The saved chess problem identification.
    private String savedProblemId = null;

    /**
     * Initialize the chess problem manager from the database.
     * 
     * @param context
     *            - application context.
     */
    private void initChessManager(Context context)
    {
        assert context != null;
        // Built lazily on first use. Every public method calls this first, so manager is non-null
        // afterwards. The anonymous TypeToken subclass keeps the full Map<String, Integer> type
        // for Gson, which a class literal would lose to erasure.
        if (manager == null)
        {
            // Create an instance. Load problem index first.
            Type type = new TypeToken<Map<String, Integer>>()
            {
            }.getType();
            Map<String, Integer> id2stipulation = readJsonFile(
                    "tactics/problemIndex", context, type, null);
            manager = new ChessProblemManager(id2stipulation);
        }
    }

    /**
     * Read a text file into a JSON object.
     * 
     * @param assetName
     *            - file name.
     * @param context
     *            - application context.
     * @return - cast of the same way as the class parameter.
     */
    private <E> E readJsonFile(String assetName, Context context, Type type,
            Class resultClass)
    {
        assert assetName != null;
        assert context != null;
        InputStream inputStream = null;
        BufferedReader reader = null;
        try
        {
            // Read the file into a string
            inputStream = context.getResources().getAssets().open(assetName);
            reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuffer jsonTextBuffer = new StringBuffer();
            // Lines are joined without their terminators, which JSON uses only as whitespace.
            for (;;)
            {
                String line = reader.readLine();
                if (line == null)
                    break;
                jsonTextBuffer.append(line);
            }
            // Process the string into a JSON object.
            Gson gson = new Gson();
            // type takes precedence, and resultClass is used only when type is null. The cast to E is
            // unchecked, so a mismatch shows up as a ClassCastException at the caller.
            Object result = type != null ? gson.fromJson(
                    jsonTextBuffer.toString(), type) : gson.fromJson(
                    jsonTextBuffer.toString(), resultClass);
            return (E) result;
        } catch (Exception e)
        {
            // Any failure, a missing asset or malformed JSON alike, is logged and rethrown
            // unchecked.
            Log.e("TacticsManager", e.toString());
            throw new RuntimeException(e);
        } finally
        {
            // Both are closed and close errors are ignored; the reader wraps the same stream.
            if (inputStream != null)
                try
                {
                    inputStream.close();
                } catch (Exception e1)
                {
                }
            if (reader != null)
                try
                {
                    reader.close();
                } catch (Exception e1)
                {
                }
        }
    }

    /**
     * Report the given problem was solved.
     * 
     * @param context
     *            - application context.
     * @param problem
     *            - the solved problem.
     */
    public void problemSolved(Context context, ChessProblem problem)
    {
        assert context != null;
        assert problem != null;
        initChessManager(context);
        // Marking a problem solved changes the solved list, so the iterator taken earlier is
        // dropped right after.
        manager.problemSolved(problem.id);
        // There may be new solved problems. Reset problem iteration.
        resetProblemBrowsing(context);
    }

    /**
     * Restore trackers data from persistent storage.
     * 
     * @param context
     *            - context.
     * @throws IOException
     *             - persistent storage IO error.
     */
    public void load(Context context) throws IOException
    {
        assert context != null;
        initChessManager(context);
        // openFileInput throws FileNotFoundException, an IOException, when nothing has been saved
        // yet.
        FileInputStream fis = context
                .openFileInput(FILENAME_TACTICS_MANAGER_SOLVED_PROBLEMS);
        try
        {
            manager.loadSolvedProblems(fis);
        } finally
        {
            try
            {
                fis.close();
            } catch (Exception e)
            {
            }
        }
    }

    /**
     * Save trackers data in the persistent storage.
     * 
     * @param context
     *            - context.
     * @throws IOException
     *             - persistent storage IO error.
     */
    public void save(Context context) throws IOException
    {
        assert context != null;
        initChessManager(context);
        // MODE_PRIVATE replaces any earlier file rather than appending to it.
        FileOutputStream fos = context.openFileOutput(
                FILENAME_TACTICS_MANAGER_SOLVED_PROBLEMS, Context.MODE_PRIVATE);
        try
        {
            manager.saveSolvedProblems(fos);
        } finally
        {
            try
            {
                fos.close();
            } catch (Exception e)
            {
            }
        }
    }

    /**
     * Returns the next problem.
     * 
     * @param useSavedProblem
     *            - true to return the problem was saved of a new problem.
     * @param level
     *            - difficulty level.
     * @param context
     *            - application context.
     * @return - next problem.
     */
    public ChessProblem nextProblem(boolean useSavedProblem,
            ChessGameSettings.TacticsLevel level, Context context) throws Exception
    {
        assert context != null;
        initChessManager(context);
        // When useSavedProblem is set and an id is already saved, the same problem is read again.
        // Otherwise a new id for the level is fetched and remembered for later calls.
        if (!useSavedProblem || savedProblemId == null)
        {
            savedProblemId = manager.nextProblem(level2stipulation(level));
        }
        // Each problem is a JSON asset under tactics/ named by its id.
        return readJsonFile("tactics/" + savedProblemId,
                context, null, ChessProblem.class);
    }

    /**
     * Returns stipulation representation of the difficulty level.
     * 
     * @param level
     *            - difficulty level.
     * @return - stipulation.
     */
    private int level2stipulation(ChessGameSettings.TacticsLevel level)
    {
        // EASY maps to 1, HARD to 3, and any other level to the default 2.
        int stipulation = 2;
        switch (level)
        {
        case EASY:
            stipulation = 1;
            break;
        case HARD:
            stipulation = 3;
            break;
        default:
            break;
        }
        return stipulation;
    }

    /**
     * Returns true if there is a previous problem to display. Declared only in
     * solved problems.
     * 
     * @param context
     *            - application context.
     * @return - true if there is a previous problem.
     */
    public boolean hasPreviousProblem(Context context)
    {
        assert context != null;
        initChessManager(context);
        // The iterator is created lazily and kept across calls, so browsing continues where it
        // stopped until resetProblemBrowsing() clears it.
        if (problemIterator == null)
            problemIterator = manager.getSolvedProblemsIterator();
        return problemIterator.hasPrevious();
    }

    /**
     * Reset the problem iterator.
     * 
     * @param context
     *            - application context.
     */
    public void resetProblemBrowsing(Context context)
    {
        assert context != null;
        initChessManager(context);
        problemIterator = null;
    }

    /** Reset the saved problem identification. */
    public void resetSavedProblem(Context context)
    {
        assert context != null;
        initChessManager(context);
        savedProblemId = null;
    }

    /**
     * Return a previous problem. Must be called when hasPreviousProblem returns
     * true.
     * 
     * @param context
     *            - application context.
     * @return prevous problem.
     */
    public ChessProblem previousProblem(Context context) throws Exception
    {
        assert context != null;
        initChessManager(context);
        if (problemIterator == null)
            problemIterator = manager.getSolvedProblemsIterator();
        String problemId = null;
        // The id of the saved problem is skipped. If the saved id is the only one left, the loop
        // ends on it and that problem is returned.
        while (problemIterator.hasPrevious())
        {
            problemId = problemIterator.previous();
            if (!problemId.equals(savedProblemId))
                break;
        }
        return readJsonFile("tactics/" + problemId, context,
                null, ChessProblem.class);
    }

}
