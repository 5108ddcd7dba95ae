/*
 * A named node base whose visitors dispatch on the Expression type.
 */
package unnamed;

/**
 * A value that is its own type.
 */
public abstract class Expression extends NamedNode {
    @Override
    public <T, R> T accept(NodeVisitor<T, R> visitor, R param) {
        return visitor.visit(this, param);
    }
}
