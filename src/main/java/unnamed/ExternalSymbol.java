/*
 * An abstract subclass of NamedNode that declares no members of its own.
 */
package unnamed;

public abstract class ExternalSymbol extends NamedNode {
}
