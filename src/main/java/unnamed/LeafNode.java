/*
 * An expression holding a literal value, with the value's text as its name.
 */
package unnamed;

/**
 * Literal value.
 */
public class LeafNode extends Expression {
    Object value;

    public LeafNode() {
    }

    public LeafNode(Object value) {
        this.value = value;
        // String.valueOf gives "3" for 3 and "null" for a null value.
        this.name = String.valueOf(value);
    }

    @Override
    public final <T, R> T accept(NodeVisitor<T, R> visitor, R param) {
        return visitor.visit(this, param);
    }
}
