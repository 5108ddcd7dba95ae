/*
 * A checked failure of building a class hierarchy, with a message and a cause.
 */
package unnamed;

public final class ClassHierarchyException extends Exception {
  public ClassHierarchyException(String message, Throwable cause) {
    super(message, cause);
  }
}
