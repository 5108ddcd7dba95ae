/*
 * Descriptor kinds, each with the text placed before and after a name.
 */
package unnamed;

public enum DescriptorKind {
  CLASS("L", ";");

  final String prefix;
  final String suffix;

  DescriptorKind(String prefix, String suffix) {
    this.prefix = prefix;
    this.suffix = suffix;
  }
}
