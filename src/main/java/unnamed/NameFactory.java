/*
 * Turns dotted class names into slash-separated internal names.
 */
package unnamed;

public final class NameFactory {
  /**
   * The internal name of a class: "a.B" gives "a/B".
   */
  public static String create(String className) {
    return className.replace('.', '/');
  }
}
