/*
 * Transforms each traversed element into the form the caller receives.
 */
package unnamed;

/**
 * Maps each element of a traversal to what the caller sees.
 */
public interface ForwardView<T> {
  T view(T element);
}
