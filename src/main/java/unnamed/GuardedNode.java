/*
 * Wraps a stub symbol together with a guard flag that code in this package sets.
 */
package unnamed;

/**
 * A type that stands for its stub symbol until its guard holds.
 */
public class GuardedNode extends NamedNode {
    private final NamedNode stub;
    /**
     * Package-private and false until code in this package sets it.
     */
    boolean guardSatisfied;

    public GuardedNode(NamedNode stub) {
        this.stub = stub;
    }

    public boolean isGuardSatisfied() {
        return guardSatisfied;
    }

    public NamedNode getStub() {
        return stub;
    }

    @Override
    public <T, R> T accept(NodeVisitor<T, R> visitor, R param) {
        return visitor.visit(this, param);
    }
}
