/*
 * Applies a view to each element of a source iterator lazily, one element per call to next.
 * hasNext, and when iteration ends, follow the source exactly.
 */
package unnamed;

import java.util.Iterator;

class ForwardViewIterator<T> implements ViewIterator<T> {
  private final ForwardView<T> view;
  private final Iterator<? extends T> source;

  ForwardViewIterator(ForwardView<T> view, Iterator<? extends T> source) {
    this.view = view;
    this.source = source;
  }

  @Override
  public boolean hasNext() {
    return source.hasNext();
  }

  @Override
  public T next() {
    return view.view(source.next());
  }
}
