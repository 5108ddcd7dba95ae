/*
 * Stores classes in a map supplied by the caller, keyed by class descriptor; iteration walks the
 * map's values in the map's own order.
 */
package unnamed;

import java.util.Iterator;
import java.util.Map;

/**
 * The classes of a class path, looked up by class descriptor.
 */
public class ClassPool implements Iterable<ClassModel> {
  protected final Map<String, ClassModel> classes;

  public ClassPool(Map<String, ClassModel> classes) {
    this.classes = classes;
  }

  public ClassModel findClass(String descriptor) {
    return classes.get(descriptor);
  }

  protected final void add(ClassModel model) {
    // Keys are built by Descriptors with the CLASS kind, and putIfAbsent keeps the first class
    // added under a key.
    classes.putIfAbsent(Descriptors.create(DescriptorKind.CLASS, NameFactory.create(model.name)), model);
  }

  @Override
  public Iterator<ClassModel> iterator() {
    return classes.values().iterator();
  }
}
