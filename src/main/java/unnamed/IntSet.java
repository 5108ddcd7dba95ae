/*
 * Read-only set of ints, offering only a membership test and a count.
 */
package unnamed;

public interface IntSet {
  boolean contains(int value);

  int size();
}
