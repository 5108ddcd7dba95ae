/*
 * A phase bound to one class pool, fixed at construction.
 */
package unnamed;

/**
 * Phase over the classes of a pool.
 */
public final class ClassPoolPhase extends Phase {
  public final ClassPool pool;

  public ClassPoolPhase(ClassPool pool) {
    this.pool = pool;
  }
}
