/*
 * Gives each node's successors, one at a time, as an iterator over nodes of type T.
 */
package unnamed;

import java.util.Iterator;

/**
 * A graph of nodes of type T, handed in by the caller.
 */
public interface Graph<I, T> {
  Iterator<T> getSuccessors(T node);
}
