package unnamed;

/**
 * Type table of a named node.
 */
public final class TypeTable {
}
