package unnamed;

import java.util.Set;

/**
 * Keeps the given set without copying; getTypes returns that same instance.
 */
public final class ScopedTypeSet { private final Set<Symbol> types;

    public ScopedTypeSet(Set<Symbol> types) { this.types = types; }

    public final Set<Symbol> getTypes() { return types; } }
