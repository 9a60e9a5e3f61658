/*
 * Unchecked exception with no message, fields or constructors of its own.
 */
package sollerel;

public class SollerelSolutionValidationException extends RuntimeException {
}
