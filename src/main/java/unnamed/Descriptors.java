/*
 * Builds type descriptors by wrapping an internal name in a kind's prefix and suffix.
 */
package unnamed;

public final class Descriptors {
  /**
   * CLASS and "a/B" give "La/B;".
   */
  public static String create(DescriptorKind kind, String internalName) {
    return kind.prefix + internalName + kind.suffix;
  }
}
