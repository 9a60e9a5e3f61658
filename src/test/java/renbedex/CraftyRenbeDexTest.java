/*
 * Checks CraftyRenbeDex against a real engine program. A move from makeMove or makeMoveAsync must
 * be legal for the side to move, which is checked by replaying it in tortanix.ChessGame. A wrapper
 * script counts engine runs, to show that a mated position fails after a single run while a
 * stalemate, which yields no move, is run again before failing.
 */
package renbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import tortenor.ChessConstants.ChessBoardFormat;
import tortenor.ChessGame;
import tortenor.LegalMove;
import tortenor.Square;

/** CraftyRenbeDex run on the stand-in engine stubs/crafty (which asks Debian's stockfish). */
public class CraftyRenbeDexTest {
    /**
     * Absolute, so the wrapper script written below can exec the engine whatever directory it runs
     * in.
     */
    private static final String CRAFTY = new File("stubs/crafty").getAbsolutePath();
    /**
     * White is to move and already checkmated, so the side to move has no legal move.
     */
    private static final String WHITE_MATED = "rnb1kbnr/pppp1ppp/8/4p3/6Pq/5P2/PPPPP2P/RNBQKBNR w KQkq - 1 3";

    @Test
    public void makeMoveAndMakeMoveAsyncReturnALegalMoveForTheSideToMove() throws Exception {
        RenbeDex engine = new CraftyRenbeDex(CRAFTY, ".", 1, 2000, 1500);
        String blackToMove = "rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1";
        assertLegal(blackToMove, engine.makeMove(blackToMove, false));

        String whiteToMove = "r1bqkbnr/pppp1ppp/2n5/4p3/4P3/5N2/PPPP1PPP/RNBQKB1R w KQkq - 2 3";
        assertLegal(whiteToMove, makeMoveAsync(engine, whiteToMove, true).get(30, TimeUnit.SECONDS));

        // the same instance gives no move, not the last one, for a mated position
        assertThrows(NullPointerException.class, () -> engine.makeMove(WHITE_MATED, true));
    }

    @Test
    public void matedPositionFailsWithoutRetryWhileNoMoveIsRetried() throws Exception {
        // a wrapper counts the engine runs
        Path runs = Files.createTempFile("crafty", ".runs");
        Path counting = Files.createTempFile("crafty", ".sh");
        runs.toFile().deleteOnExit();
        counting.toFile().deleteOnExit();
        // The wrapper appends one "run" line per start, then replaces itself with the engine and
        // passes every argument on.
        Files.writeString(counting, "#!/bin/sh\necho run >> '" + runs + "'\nexec '" + CRAFTY + "' \"$@\"\n");
        assertTrue(counting.toFile().setExecutable(true));

        assertFails(makeMoveAsync(new CraftyRenbeDex(counting.toString(), ".", 1, 2000, 1500), WHITE_MATED, true));
        assertEquals(1, Files.readAllLines(runs).size());

        String blackStalemated = "7k/5Q2/6K1/8/8/8/8/8 b - - 0 1";
        assertFails(makeMoveAsync(new CraftyRenbeDex(counting.toString(), ".", 1, 2000, 1500), blackStalemated, false));
        // The stalemate adds four lines, so it makes four engine runs before failing, against the
        // single run for the mate.
        assertEquals(1 + 4, Files.readAllLines(runs).size());
    }

    private static CompletableFuture<String> makeMoveAsync(RenbeDex engine, String fen, boolean white) throws Exception {
        CompletableFuture<String> result = new CompletableFuture<>();
        engine.makeMoveAsync(fen, white, new RenbeDexContinuation() {
            @Override
            public void onMove(String move) {
                result.complete(move);
            }

            @Override
            public void onFailure(Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result;
    }

    private static void assertFails(CompletableFuture<String> result) throws Exception {
        // handle maps a failure to true and a move to false; the timed get turns a continuation
        // that is never called into a TimeoutException instead of a hung test.
        assertTrue(result.handle((move, e) -> e != null).get(30, TimeUnit.SECONDS));
    }

    /** The move, in the engine's from-to form, is one of the side to move's and the game accepts it. */
    private static void assertLegal(String fen, String move) {
        ChessGame game = new ChessGame(fen, ChessBoardFormat.FEN);
        for (LegalMove legal : game.getAllLegalMoves(game.getTurn())) {
            // Only the first four characters are compared, as two squares, so "e7e5" is e7 to e5;
            // anything after them, such as a promotion letter, is not checked.
            if (legal.getStartSquare() == Square.at(move.substring(0, 2))
                    && legal.getEndSquare() == Square.at(move.substring(2, 4))) {
                // Playing the matched move shows that the game accepts it, not just that the
                // squares match.
                game.makeMove(legal.getChessMove());
                return;
            }
        }
        fail(move + " is not a legal move in " + fen);
    }
}
