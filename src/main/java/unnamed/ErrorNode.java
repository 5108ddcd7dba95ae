package unnamed;

/**
 * An abstract named node with no members of its own.
 */
public abstract class ErrorNode extends NamedNode {
}
