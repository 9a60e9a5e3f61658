package renbedex;

/**
 * Receives the outcome of makeMoveAsync: a move or its failure.
 */
public interface RenbeDexContinuation {
    /**
     * Called when a move is calculated successfully.
     * @param move the move
     */
    void onMove(String move);

    /**
     * Called when a move is not calculated successfully.
     * @param e the cause of the failure
     */
    void onFailure(Throwable e);
}
