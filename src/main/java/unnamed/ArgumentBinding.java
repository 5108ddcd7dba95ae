package unnamed;

import java.util.Set;

/**
 * Binds a symbol to a named definition or an argument
 * collection in the function signature.
 */
public final class ArgumentBinding {
    /**
     * The owner is either the signature or a container symbol. The name is a parameter name or
     * "items".
     */
    public final NamedNode node;
    public final String name;
    public final Set<NamedNode> values;

    public ArgumentBinding(NamedNode node, String name, Set<NamedNode> values) {
        this.node = node;
        this.name = name;
        this.values = values;
    }
}
