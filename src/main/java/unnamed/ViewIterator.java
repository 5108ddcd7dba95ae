package unnamed;

import java.util.Iterator;

/**
 * Iterator that gives out the viewed elements of a source iterator.
 */
public interface ViewIterator<T> extends Iterator<T> {
}
