/*
 * Supplies a ChessProblem through its single getProblem method.
 */
package tortenor;

public interface ChessProblemParser {
    ChessProblem getProblem();
}
