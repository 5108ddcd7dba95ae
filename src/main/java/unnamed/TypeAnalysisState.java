/*
 * Holds a dataflow value that maps each scope node to names, and each name to the set of type
 * nodes it may have. Writes only merge into sets or remove from them. After each merge, guarded
 * nodes made redundant by their stub are pruned, and Wrapper scopes are stored under the node they
 * wrap. Each mutating method invalidates the snapshots taken from this state and marks the cached
 * hash stale; equals and hashCode depend on the mappings alone.
 */
package unnamed;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class TypeAnalysisState extends Value {

    /**
     * addTypes skips empty input and removeTypes drops emptied names and scopes, so neither leaves
     * an empty entry and equal contents compare equal.
     */
    protected Map<NamedNode, Map<String, Set<NamedNode>>> mappings;

    /**
     * Weakly held, so snapshots no longer used elsewhere can be collected.
     */
    private List<WeakReference<TypeAnalysisSnapshot>> pendingSnapshots;
    boolean hashDirty = true;
    int cachedHash;

    public TypeAnalysisState() {
        pendingSnapshots = new LinkedList<>();
        mappings = new HashMap<>();
    }

    /**
     * Returns a new set on every call, so callers may change it freely; an unknown scope or name
     * gives an empty set. The scope is looked up as given, without Wrapper normalization.
     */
    public final Set<NamedNode> getTypes(NamedNode scope, String name) {

        Map<String, Set<NamedNode>> scopeMapping;
        if ((scopeMapping = mappings.get(scope)) != null) {
            Set<NamedNode> symbols = scopeMapping.getOrDefault(name, Collections.emptySet());
            if (!symbols.isEmpty()) {
                Set<NamedNode> symbolSet = new HashSet<>(symbols);
                // pending symbols are not expected in a stored mapping
                symbols.forEach((symbol) -> {
                    if (symbol instanceof PendingSymbol) {
                        throw null;
                    }
                });
                return new HashSet<>(symbolSet);
            }
        }
        return new HashSet<>();
    }

    /**
     * Reads the name from whichever scope findOwnerWithName returns. If none is found, the result is an
     * empty set.
     */
    public final Set<NamedNode> getInheritedTypes(NamedNode scope, String name) {
        NamedNode found;
        if ((found = AnalysisUtils.findOwnerWithName(scope, name)) == null)
            return new HashSet<>();
        return getTypes(found, name);
    }

    /**
     * Merges rather than replaces: if x holds {A} and {B} is added, x holds {A, B}. Empty input
     * returns before anything happens, so snapshots stay valid and no empty entry is created.
     */
    public void addTypes(NamedNode scope, String name, Set<NamedNode> types) {
        if (types.isEmpty())
            return;
        invalidateSnapshots();
        scope = normalizeScope(scope);
        hashDirty = true;
        Map<String, Set<NamedNode>> scopeMapping;
        Set<NamedNode> typesMapping;
        mappings.putIfAbsent(scope, new HashMap<>());
        scopeMapping = mappings.get(scope);
        scopeMapping.putIfAbsent(name, new HashSet<>());
        typesMapping = scopeMapping.get(name);
        typesMapping.addAll(types);
        pruneRedundant(typesMapping);
    }

    // Removes guarded nodes whose stub is already present in the set or its expansion.
    private static void pruneRedundant(Set<NamedNode> typesMapping) {
        final Set<GuardedNode> nodes = typesMapping.stream()
                .filter(s -> s instanceof GuardedNode)
                .map(n -> (GuardedNode) n).collect(Collectors.toSet());
        // Computed once before any removal, from the full set including the guarded nodes; for {G,
        // A} where G's stub is A, G is removed and {A} remains.
        final Set<NamedNode> symbols = ArgumentUtil.expandSet(typesMapping);
        for (GuardedNode node : nodes) {
            NamedNode symbol;
            if (typesMapping.contains((symbol = node.getStub())) || symbols.contains(symbol)) {
                typesMapping.remove(node);
            }
        }
    }

    /**
     * Only writes and removals pass scopes through here, so a Wrapper and the node it wraps share
     * one entry.
     */
    private static NamedNode normalizeScope(NamedNode scope) {
        if (scope instanceof Wrapper) {
            scope = ((Wrapper) scope).wrapped;
        }
        return scope;
    }

    /**
     * Rebuilds each name's set as a fresh HashSet and stops with a NullPointerException on any
     * pending symbol.
     */
    private void validateMappings() {
        for (NamedNode scope : mappings.keySet()) {
            Map<String, Set<NamedNode>> mapping = mappings.get(scope);
            for (String name : mapping.keySet()) {
                Set<NamedNode> types = mapping.get(name);
                Set<NamedNode> newTypes = new HashSet<>();
                for (final NamedNode type : types) {
                    if (type instanceof PendingSymbol) {
                        throw null;
                    }
                    newTypes.add(type);
                }
                mapping.put(name, newTypes);
            }
        }
    }

    @Override
    public void copyFrom(Value other) {
        invalidateSnapshots();
        final TypeAnalysisState state = (TypeAnalysisState) other;
        hashDirty = true;
        for (final Map.Entry<NamedNode, Map<String, Set<NamedNode>>> mapping : state.mappings.entrySet()) {
            NamedNode scope = mapping.getKey();
            Map<String, Set<NamedNode>> typeMap = mapping.getValue();
            this.mappings.putIfAbsent(scope, new HashMap<>());
            Map<String, Set<NamedNode>> scopeMapping = this.mappings.get(scope);
            for (final Map.Entry<String, Set<NamedNode>> nameToEntry : typeMap.entrySet()) {
                String name = nameToEntry.getKey();
                scopeMapping.putIfAbsent(name, new HashSet<>());
                final Set<NamedNode> typesMapping = scopeMapping.get(name);
                Set<NamedNode> symbols = nameToEntry.getValue();
                typesMapping.addAll(symbols);
                pruneRedundant(typesMapping);
            }
        }
        validateMappings();
    }

    @Override
    public TypeAnalysisState copy() {
        final TypeAnalysisState copy = new TypeAnalysisState();
        copy.copyFrom(this);
        return copy;
    }

    @Override
    public final TypeAnalysisState createSnapshot() {
        final TypeAnalysisSnapshot state = new TypeAnalysisSnapshot(this);
        pendingSnapshots.add(new WeakReference<>(state));
        return state;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TypeAnalysisState)) return false;

        TypeAnalysisState other = (TypeAnalysisState) o;

        return this.mappings.equals(other.mappings);
    }

    @Override
    public int hashCode() {
        // The cache stays correct only while every change to mappings sets hashDirty, as the
        // mutating methods here do.
        if (hashDirty) {
            cachedHash = mappings.hashCode();
            hashDirty = false;
        }
        return cachedHash;
    }

    /**
     * Drops a name once its set is empty, and a scope once it has no names: removing {A} from
     * x:{A} removes x, and the scope too when x was its only name. Snapshots are invalidated even
     * when nothing was removed.
     */
    public void removeTypes(NamedNode scope, String name, Set<NamedNode> types) {
        invalidateSnapshots();
        scope = normalizeScope(scope);
        hashDirty = true;

        Map<String, Set<NamedNode>> scopeMapping;
        Set<NamedNode> typesMapping;

        if ((scopeMapping = mappings.get(scope)) != null) {
            if ((typesMapping = scopeMapping.get(name)) != null) {
                typesMapping.removeAll(types);
                if (typesMapping.isEmpty())
                    scopeMapping.remove(name);
            }
        }
        if (scopeMapping != null && scopeMapping.isEmpty())
            mappings.remove(scope);
    }

    /**
     * Returns the removed name map, or null without invalidating anything when the scope is
     * absent.
     */
    protected Map<String, Set<NamedNode>> removeScope(NamedNode scope) {
        scope = normalizeScope(scope);
        if (!mappings.containsKey(scope))
            return null;
        invalidateSnapshots();
        hashDirty = true;
        return mappings.remove(scope);
    }

    public final void removeScopesExcept(Set<NamedNode> set) {
        // Keys are collected into a list first, so removeScope does not change the key set while
        // it is being streamed.
        for (final NamedNode scope : mappings.keySet().stream()
                .filter((scope) -> {
                    if (!set.contains(scope))
                        return true;
                    return false;
                })
                .collect(Collectors.toList())) {
            removeScope(scope);
        }
    }

    /**
     * Cleared references are skipped; replacing the list means each snapshot is invalidated at
     * most once by this state.
     */
    private void invalidateSnapshots() {
        TypeAnalysisSnapshot snapshot;
        for (WeakReference<TypeAnalysisSnapshot> snapshotReference : pendingSnapshots) {
            if ((snapshot = snapshotReference.get()) != null) {
                snapshot.invalidate();
            }
        }
        pendingSnapshots = new LinkedList<>();
    }

    @Override
    public String toString() {
        return "TypeAnalysisState{" +
                "mappings=" + mappings +
                '}';
    }

    /**
     * Writes a JSON array with one object per scope, deleting each trailing comma at the end:
     * scope S with x mapped to A gives [{"Scope":S,"Mapping":{"x":[A]}}], with S and A as their
     * toJson text.
     */
    public final String toJsonString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("[");
        for (final Map.Entry<NamedNode, Map<String, Set<NamedNode>>> mapping : mappings.entrySet()) {
            appendEntryJson(builder, mapping);
        }
        if (!mappings.isEmpty())
            builder.deleteCharAt(builder.length() - 1);
        builder.append("]");
        return builder.toString();
    }

    private static void appendEntryJson(StringBuilder builder, Map.Entry<NamedNode, Map<String, Set<NamedNode>>> entry) {
        builder.append("{\"Scope\":");
        builder.append(entry.getKey().toJson());
        builder.append(",\"Mapping\":{");
        for (Map.Entry<String, Set<NamedNode>> mapping : entry.getValue().entrySet()) {
            builder.append("\"");
            builder.append(mapping.getKey());
            builder.append("\":[");
            for (NamedNode type : mapping.getValue()) {
                builder.append(type.toJson());
                builder.append(",");
            }
            if (!mapping.getValue().isEmpty())
                builder.deleteCharAt(builder.length() - 1);
            builder.append("],");
        }
        if (!entry.getValue().isEmpty())
            builder.deleteCharAt(builder.length() - 1);
        builder.append("}},");
    }

    /**
     * Unions the types of every name in the scope; an absent scope gives an empty set, and no
     * Wrapper normalization is done.
     */
    public Set<NamedNode> getAllTypesForScope(NamedNode key) {
        Set<ScopedTypeSet> sets = new HashSet<>();
        Map<String, Set<NamedNode>> scopedTypes;
        if ((scopedTypes = mappings.get(key)) != null) {
            for (Map.Entry<String, Set<NamedNode>> entry : scopedTypes.entrySet()) {
                sets.add(new ScopedTypeSet(new HashSet<>(entry.getValue())));
            }
        }
        return sets.stream().map(ScopedTypeSet::getTypes).flatMap(Collection::stream).collect(Collectors.toSet());
    }

    public final Set<NamedNode> getAllTypesForScopes(Set<NamedNode> set) {
        return set.stream().map(this::getAllTypesForScope).flatMap(Collection::stream).collect(Collectors.toSet());
    }

    @Override
    public Object clone() {
        // A clone is a snapshot and is invalidated like one.
        return createSnapshot();
    }
}
