/*
 * Names one method of a class by name and descriptor; equals is not overridden, so two models are
 * equal only when they are the same object.
 */
package unnamed;

public class MethodModel {
  final String name;
  final String descriptor;

  public MethodModel(String name, String descriptor) {
    this.name = name;
    this.descriptor = descriptor;
  }

  /**
   * True for a method the analysis made (a SyntheticMethod); a class file's own synthetic methods,
   * such as lambda bodies and bridges, are not.
   */
  public boolean isSynthetic() {
    return false;
  }

  @Override
  public String toString() {
    // For example, name "run" with descriptor "()V" gives "run()V".
    return name + descriptor;
  }
}
