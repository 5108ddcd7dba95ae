/*
 * Adds a track callback to ForwardView's view method.
 */
package unnamed;

/**
 * A view that is also told of every element it gave out.
 */
public interface TrackedView<T> extends ForwardView<T> {
  void track(T element);
}
