package unnamed;

public class MethodModel {
  final String name;
  final String descriptor;
  private final int access;

  public MethodModel(String name, String descriptor, int access) {
    this.name = name;
    this.descriptor = descriptor;
    this.access = access;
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
    return name + descriptor;
  }
}
