/*
 * Looks a class up in the pool through a class-kind descriptor built from its name.
 */
package unnamed;

public final class ClassLookup {
  public static ClassModel lookupClass(ClassPool classPool, String className) {
    return classPool.findClass(Descriptors.create(DescriptorKind.CLASS, NameFactory.create(className)));
  }
}
