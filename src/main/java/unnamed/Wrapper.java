/*
 * Pairs a function with the scope it was read from; equality needs both to match.
 */
package unnamed;

import java.util.Objects;

/**
 * A function bound to the scope it was read from, such as a method read from an object: the
 * target is then the receiver's scope.
 */
public final class Wrapper extends FunctionDelegate {
    final FunctionNode wrapped;
    private final NamedNode target;

    public Wrapper(FunctionNode wrapped, NamedNode target) {
        super(wrapped);
        this.wrapped = wrapped;
        this.target = target;
    }

    public NamedNode getTarget() {
        return target;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Wrapper)) return false;
        Wrapper other = (Wrapper) o;
        // target goes through Objects.equals so a null target still compares. Two wrappers of one
        // function with different targets are unequal, and hashCode hashes the same two fields.
        return wrapped.equals(other.wrapped) && Objects.equals(target, other.target);
    }

    @Override
    public int hashCode() {
        return Objects.hash(wrapped, target);
    }
}
