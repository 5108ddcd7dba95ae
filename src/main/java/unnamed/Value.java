/*
 * Solver domain value; join falls back to copyFrom unless a subclass overrides join.
 */
package unnamed;

/**
 * Abstract domain value of the solver.
 */
public abstract class Value {
    public abstract Value copy();

    public abstract void copyFrom(Value other);

    public abstract Value createSnapshot();

    /**
     * Union with other, in place.
     */
    public void join(Value other) {
        copyFrom(other);
    }
}
