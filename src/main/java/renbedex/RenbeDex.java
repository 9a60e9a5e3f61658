package renbedex;

/**
 * Computes one move for a FEN position. expectWhiteMove picks which side's move is taken from the
 * engine's output.
 */
public interface RenbeDex {
    /**
     *
     * @param fen FEN chess board
     * @param expectWhiteMove expect a white move?
     * @return the move calculated by the engine
     * @throws Exception if the engine could not calculate a move
     */
    String makeMove(String fen, boolean expectWhiteMove) throws Exception;

    /**
     * Make move asynchronously and call the continuation parameter with the move
     * @param fen FEN chess board
     * @param expectWhiteMove expect a white move?
     * @param continuation continuation parameter
     * @throws Exception if the engine could not be started
     */
    void makeMoveAsync(String fen, boolean expectWhiteMove, RenbeDexContinuation continuation) throws Exception;
}
