/*
 * A context item that names one class through its ClassModel.
 */
package unnamed;

/**
 * An abstract object: the instances of one class.
 */
public class InstanceKey implements ContextItem {
  private final ClassModel classModel;

  public InstanceKey(ClassModel classModel) {
    this.classModel = classModel;
  }

  public ClassModel getClassModel() {
    return classModel;
  }
}
