/*
 * Holds only the named node given to its constructor.
 */
package unnamed;

/**
 * Walks the flow of the named node it was made for.
 */
public final class Walker {
    final NamedNode node;

    public Walker(NamedNode node) {
        this.node = node;
    }
}
