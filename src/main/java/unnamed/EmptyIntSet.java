/*
 * A single shared empty int set that contains nothing and has size zero.
 */
package unnamed;

public final class EmptyIntSet implements IntSet {
  public static final EmptyIntSet INSTANCE = new EmptyIntSet();

  private EmptyIntSet() {
  }

  @Override
  public boolean contains(int value) {
    return false;
  }

  @Override
  public int size() {
    return 0;
  }
}
