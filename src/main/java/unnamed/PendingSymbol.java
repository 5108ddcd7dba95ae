/*
 * An abstract NamedNode with no members of its own; subclasses supply the rest.
 */
package unnamed;

public abstract class PendingSymbol extends NamedNode {
}
