/*
 * An iterator that reports every element it returns to a TrackedView.
 */
package unnamed;

import java.util.Iterator;

final class TrackedViewIterator<T> extends ForwardViewIterator<T> {
  private final TrackedView<T> view;

  TrackedViewIterator(TrackedView<T> view, Iterator<? extends T> source) {
    super(view, source);
    this.view = view;
  }

  @Override
  public T next() {
    // Each element is tracked before it is handed to the caller.
    T element = super.next();
    view.track(element);
    return element;
  }
}
