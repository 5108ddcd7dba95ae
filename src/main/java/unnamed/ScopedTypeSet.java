/*
 * Wraps one set of types, keeping the given reference without copying it.
 */
package unnamed;

import java.util.Set;

public final class ScopedTypeSet { private final Set<NamedNode> types;

    public ScopedTypeSet(Set<NamedNode> types) { this.types = types; }

    public final Set<NamedNode> getTypes() { return types; } }
