/*
 * Asks the engine for one move in a FEN position twice, first blocking on makeMove and then
 * through makeMoveAsync, whose continuation is bridged into a future.
 */
import java.util.concurrent.CompletableFuture;

import renbedex.CraftyRenbeDex;
import renbedex.RenbeDexContinuation;

/** One engine move for a FEN through CraftyRenbeDex, sync and async; args: engine path, FEN. */
public class RenbeDexExample {
    public static void main(String[] args) throws Exception {
        CraftyRenbeDex engine = new CraftyRenbeDex(args[0], ".", 1, 2000, 1500);
        // The FEN's second field names the side to move, so a FEN containing " b KQkq e3 0 1"
        // gives false.
        boolean white = args[1].split(" ")[1].equals("w");
        System.out.println("makeMove:      " + engine.makeMove(args[1], white));

        CompletableFuture<String> move = new CompletableFuture<>();
        engine.makeMoveAsync(args[1], white, new RenbeDexContinuation() {
            public void onMove(String m) { move.complete(m); }
            public void onFailure(Throwable e) { move.completeExceptionally(e); }
        });
        System.out.println("makeMoveAsync: " + move.get());
    }
}
