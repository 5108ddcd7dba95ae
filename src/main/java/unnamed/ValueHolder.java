/*
 * Leaf node for a literal; the constructor passes the value to LeafNode.
 */
package unnamed;

/**
 * Literal whose value is of type T.
 */
public class ValueHolder<T> extends LeafNode {
    public ValueHolder() {
    }

    public ValueHolder(T value) {
        super(value);
    }
}
