/*
 * Lets a TypeAnalysisState be snapshotted cheaply. The snapshot reuses the source's
 * scope-to-name-to-types map, and takes a deep copy the first time any of its mutators runs.
 */
package unnamed;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Copy-on-write view of a TypeAnalysisState: it shares the source's mappings until either side
 * changes. The source invalidates it before a change; the snapshot copies before its own.
 */
public final class TypeAnalysisSnapshot extends TypeAnalysisState {
    /**
     * True while mappings is the same object the source holds; false once the private copy exists.
     */
    private boolean shared;

    TypeAnalysisSnapshot(TypeAnalysisState source) {
        if (source instanceof TypeAnalysisSnapshot) {
            // a shared source could not tell this snapshot when the map under both changes
            ((TypeAnalysisSnapshot) source).invalidate();
        }
        mappings = source.mappings;
        shared = true;
    }

    /**
     * Takes a private copy of the shared mappings.
     */
    void invalidate() {
        // Once the copy is private, later calls do nothing, so every mutator can call this
        // unconditionally and the copy happens only once.
        if (!shared) return;
        Map<NamedNode, Map<String, Set<NamedNode>>> old = mappings;
        mappings = new HashMap<>();
        shared = false;
        // Copies the outer map, each per-scope map and each type set, so in-place edits to a set
        // cannot reach the other side; the NamedNode objects themselves stay shared.
        old.forEach((scope, names) -> {
            Map<String, Set<NamedNode>> copy = new HashMap<>();
            names.forEach((name, types) -> copy.put(name, new HashSet<>(types)));
            mappings.put(scope, copy);
        });
    }

    @Override
    public void addTypes(NamedNode scope, String name, Set<NamedNode> types) {
        // An empty add returns before invalidate, so it never forces a copy.
        if (types.isEmpty()) return;
        invalidate();
        super.addTypes(scope, name, types);
    }

    @Override
    public void removeTypes(NamedNode scope, String name, Set<NamedNode> types) {
        invalidate();
        super.removeTypes(scope, name, types);
    }

    @Override
    public void copyFrom(Value other) {
        invalidate();
        super.copyFrom(other);
    }

    @Override
    protected Map<String, Set<NamedNode>> removeScope(NamedNode scope) {
        invalidate();
        return super.removeScope(scope);
    }
}
