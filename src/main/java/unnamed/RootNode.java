/*
 * An abstract NamedNode with no members of its own.
 */
package unnamed;

public abstract class RootNode extends NamedNode {
}
