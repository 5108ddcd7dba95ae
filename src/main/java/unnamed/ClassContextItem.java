/*
 * A context item that identifies a receiver only by its class model.
 */
package unnamed;

/**
 * A receiver known by its class only.
 */
public final class ClassContextItem implements ContextItem {
  public final ClassModel classModel;

  public ClassContextItem(ClassModel classModel) {
    this.classModel = classModel;
  }
}
