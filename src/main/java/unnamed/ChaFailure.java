/*
 * An unchecked failure of class hierarchy work, carrying a message and its cause.
 */
package unnamed;

public final class ChaFailure extends RuntimeException {
  public ChaFailure(String message, Throwable cause) {
    super(message, cause);
  }
}
