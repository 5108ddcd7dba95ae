/*
 * A NamedNode with one public flag, false until it is set.
 */
package unnamed;

/**
 * Callee that is entered once: the solver marks it when it is first met.
 */
public class MarkedNode extends NamedNode {
    public boolean marked;

    @Override
    public <T, R> T accept(NodeVisitor<T, R> visitor, R param) {
        return visitor.visit(this, param);
    }
}
