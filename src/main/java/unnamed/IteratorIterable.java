/*
 * Adapts an iterator for for-each; every iterator() call returns that same iterator.
 */
package unnamed;

import java.util.Iterator;

public final class IteratorIterable {
  /**
   * A single-use iterable over the iterator.
   */
  public static <T> Iterable<T> of(Iterator<T> iterator) {
    return () -> iterator;
  }
}
