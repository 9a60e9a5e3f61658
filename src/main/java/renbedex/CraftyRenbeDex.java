package renbedex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteResultHandler;
import org.apache.commons.exec.ExecuteStreamHandler;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.Executor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Chess engine backed by the Crafty executable.
 * The engine strength is controlled using the skill and rating commands.
 *
 */
public class CraftyRenbeDex implements RenbeDex, ExecuteResultHandler, ExecuteStreamHandler
{

    public static final int CRAFTY_TIMEOUT = 60000;
    private static final Logger logger = LoggerFactory.getLogger(CraftyRenbeDex.class);
    private int MAX_RETRY = 3; // max number of times to re-run the engine when it returns no move.
    private int retryCnt = 0;
    private boolean mates = false;
    private String move;
    private String boardFEN;
    private final int maxTimePerMove;
    private final String enginePath;
    private final String bookPath;
    private final int engineRating;
    private final int playerRating;
    private RenbeDexContinuation continuation;
    private boolean expectWhiteMove;

    /**
     * Create a new Crafty chess engine instance.
     *
     * @param enginePath        full path to crafty engine executable
     * @param bookPath          full path to crafty's openings folder
     * @param maxTimePerMove    max time per move override
     * @param engineRating      the rating of the engine
     * @param playerRating      the rating of the player
     */
    public CraftyRenbeDex(String enginePath,
            String bookPath,
            int maxTimePerMove,
            int engineRating,
            int playerRating)
    {
        assert (enginePath != null);
        assert (bookPath != null);

        this.maxTimePerMove = maxTimePerMove;
        this.enginePath = enginePath;
        this.bookPath = bookPath;
        this.engineRating = engineRating;
        this.playerRating = playerRating;
    }

    private void executeCraftyAsync() throws Exception {
        CommandLine cmdLine = new CommandLine(enginePath);
        cmdLine.addArgument("learn=off");
        cmdLine.addArgument("log=off");
        cmdLine.addArgument("bookpath=" + bookPath);
        cmdLine.addArgument("ponder=off");
        cmdLine.addArgument("smpmt=1");

        ExecuteWatchdog watchdog = new ExecuteWatchdog(CRAFTY_TIMEOUT);
        Executor executor = new DefaultExecutor();
        executor.setExitValue(0);
        executor.setWatchdog(watchdog);
        // set myself as the stream handler to control i/o
        executor.setStreamHandler(this);

        // run the engine calculating the next move; this is an asynchronous call
        executor.execute(cmdLine, this);
    }

    // ExecuteStreamHandler methods -----------------------------------------
    public void setProcessInputStream(OutputStream outputStream) throws IOException {
        // Write the parameters to the engine console
        outputStream.write(createCraftyParams().getBytes());

        // done
        outputStream.flush();
    }

    private String createCraftyParams() {
        String skill = String.format("skill %d", (int)(engineRating/2500.0f * 100.0f));
        // rating command takes the engine and player rating.
        String rating = String.format("rating %d %d", engineRating, playerRating);

        // build out the parameters for crafty - looking for book move, random weighted selection.
        String cmdSetboard = String.format("setboard %s", boardFEN);
        return "book random 1\n"
                + "st " + maxTimePerMove + "\n"
                + "sd 3\n"
                + "book width 20\n"
                + skill + '\n'
                + rating + "\n"
                + cmdSetboard + "\n"
                + "display no variation\n"
                + "display no movenum\n"
                + "display no moves\n"
                + "display no general\n"
                + "display no stats\n"
                + "move\n"
                + "quit\n";
    }

    public void setProcessErrorStream(InputStream inputStream) throws IOException {
    }

    public void setProcessOutputStream(InputStream inputStream) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        boolean error = false;
        StringBuffer output = new StringBuffer();
        String lastLine = null;
        move = null; // the move of this run only, not one left from an earlier call
        try {
            while((line = br.readLine()) != null) {
                output.append(line);
                output.append("\n");
                error |= line.toLowerCase().contains("error");

                if (logger.isDebugEnabled()) logger.debug(String.format("Received line from Crafty '%s'", line));

                // If we expect to receive a move for white (or black), we look for a line starting with
                // the BEL character (7) followed by "White(1):" or "Black(1):".
                if (expectWhiteMove && line.startsWith("\u0007White(1):")) {
                    lastLine = line;
                    continue;
                }

                if (!expectWhiteMove && line.startsWith("\u0007Black(1):")) {
                    lastLine = line;
                }
            }

        } finally {
            br.close();
        }

        // The move line starts with "White(1): " or "Black(1): ", which we need to remove
        // in order to get back the String representation of the move.
        if (lastLine != null) {
            String lineMove = lastLine.substring(lastLine.indexOf(" "));
            logger.debug(String.format("Received move from Crafty '%s'", lineMove));
            move = lineMove.trim();
        }

        // Any output containing "error" invalidates the move
        if (error || move == null) {
            logger.error(String.format("Received an error or empty move from Crafty. Output: %s", output));
            move = null;
        }

        // without a move, remember whether the game ended in a mate so that no retry is made
        if (move == null) {
            mates = (output.indexOf("White mates") != -1 || output.indexOf("Black mates") != -1);
        }
    }

    // ExecuteResultHandler methods -----------------------------------------------------
    public void start() throws IOException {        }
    public void stop() {        }

    public void onProcessComplete(int exitValue) {
        assert (continuation != null);

        if (move == null) {
            // if no move, retry MAX_RETRY number of times to get its move unless the game ended in a mate
            logger.error(String.format("Received no move from crafty for FEN '%s' and expect white move '%b'", boardFEN, expectWhiteMove));
            if (retryCnt < MAX_RETRY && !mates) {
                logger.error(String.format("Retrying to execute crafty for FEN '%s' and expect white move '%b'", boardFEN, expectWhiteMove));
                retryCnt++;
                try {
                    executeCraftyAsync();
                } catch (Exception e) {
                    continuation.onFailure(e);
                }
                return;
            }
            continuation.onFailure(new NullPointerException());
        } else {
            continuation.onMove(move);
        }
    }

    public void onProcessFailed(ExecuteException e) {
        logger.error(String.format("Failure to execute crafty engine for FEN '%s", boardFEN));
        continuation.onFailure(e);
    }

    // RenbeDex methods -----------------------------------

    @Override
    public void makeMoveAsync(String fen, boolean expectWhiteMove, RenbeDexContinuation continuation) throws Exception {
        // Send a 'move' command to the engine with the FEN representation of board as an argument
        assert (fen != null && fen.length() > 0);
        assert continuation != null;

        if (logger.isDebugEnabled()) logger.debug(String.format("Making move in Crafty. Sending FEN '%s'", fen));

        this.boardFEN = fen;
        this.expectWhiteMove = expectWhiteMove;
        this.continuation = continuation;
        this.retryCnt = 0; // each request gets its own MAX_RETRY retries

        executeCraftyAsync();
    }

    @Override
    public String makeMove(String fen, boolean expectWhiteMove) throws Exception {
        // Send a 'move' command to the engine with the FEN representation of board as an argument
        assert (fen != null && fen.length() > 0);

        if (logger.isDebugEnabled()) logger.debug(String.format("Making move in Crafty. Sending FEN '%s'", fen));

        this.expectWhiteMove = expectWhiteMove;
        boardFEN = fen;

        // build out the command line for crafty
        ProcessBuilder pb = new ProcessBuilder(enginePath, "learn=off",
                "log=off",
                "bookpath=" + bookPath,
                "ponder=off",
                "smpmt=1");
        // nothing reads the engine's error output
        pb.redirectError(ProcessBuilder.Redirect.DISCARD);

        // Spawn the engine as a new process
        Process engine = pb.start();
        try {
            // Write the parameters to the engine console
            engine.getOutputStream().write(createCraftyParams().getBytes());

            // done
            engine.getOutputStream().flush();
            engine.getOutputStream().close();
            engine.waitFor();
            setProcessOutputStream(engine.getInputStream());
        } finally {
            // also ends an engine left running by a failure above
            engine.destroy();
        }

        if (move == null) {
            throw new NullPointerException("Null move");
        } else return move;
    }


}
