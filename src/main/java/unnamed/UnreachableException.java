/*
 * Unchecked exception, with or without a message, for cases treated as impossible.
 */
package unnamed;

public final class UnreachableException extends RuntimeException {
  public UnreachableException() {
  }

  public UnreachableException(String message) {
    super(message);
  }
}
