/*
 * An immutable warning message about a class hierarchy.
 */
package unnamed;

public final class ChaWarning {
  private final String message;

  public ChaWarning(String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }
}
