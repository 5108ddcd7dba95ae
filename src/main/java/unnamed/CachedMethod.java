/*
 * A method model with a package-visible slot for its parsed body.
 */
package unnamed;

/**
 * A method that keeps its parsed body until caches are released.
 */
public class CachedMethod extends MethodModel {
  Object cachedBody;

  public CachedMethod(String name, String descriptor) {
    super(name, descriptor);
  }
}
