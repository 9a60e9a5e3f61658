/*
 * Unchecked exception carrying the rejected move; toString shows it, while getMessage stays null.
 */
package tortenor.exceptions;

import tortenor.ChessMove;

public class IllegalMoveException extends RuntimeException {
  private final ChessMove move;

  public IllegalMoveException(ChessMove move) {
    this.move = move;
  }

  @Override
  public String toString() {
    return "IllegalMoveException{" +
        "move=" + move +
        '}';
  }
}
