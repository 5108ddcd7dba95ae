/*
 * Values are turned into integer ids by the shared interner. The maps pair either an integer node
 * id or a Reference with a value id, and map that pair to the interned id of a stored result.
 * Lookups turn the result id back into a value copy and return null on any miss. Reference keys
 * are first canonicalized by expandClosure, so states that differ only in scopes unreachable from
 * the reference's symbol share one entry.
 */
package unnamed;

import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Caches analysis values per node id or reference, keyed by interned value ids.
 */
public final class ValueCache {
    final Map<Pair<Integer, Integer>, Integer> intValueIds = new HashMap<>();
    public final Map<Pair<Reference, Integer>, Integer> valueIds = new HashMap<>();
    final Multimap<Pair<Integer, Integer>, Integer> sourceIds =
            Multimaps.newSetMultimap(Maps.newHashMap(), Sets::newHashSet);
    final Map<Integer, Set<Pair<Integer, Value>>> setsById = new HashMap<>();
    public final ValueInterner interner = new ValueInterner();
    final Language language;

    public ValueCache(Language language) {
        this.language = language;
    }

    /**
     * Returns defaultValue when the key's value was never interned or the pair is absent.
     */
    public final Value lookupOrDefault(Pair<Integer, Value> key, Value defaultValue) {
        Value ref = lookupIntValue(key);
        if (ref != null) {
            return ref;
        }

        return defaultValue;
    }

    /**
     * A value that was never interned cannot be part of any key, so the map is not consulted.
     */
    public final boolean containsIntKey(Pair<Integer, Value> key) {
        Integer valueId = interner.getId(key.second);
        return valueId != null && intValueIds.containsKey(new Pair<>(key.first, valueId));
    }

    public final boolean containsValueKey(Pair<Reference, Value> key) {
        // Canonicalized as in lookupValue, so the two agree on which key is meant.
        key = canonicalize(key);
        Integer valueId = interner.getId(key.second);
        return valueId != null && valueIds.containsKey(new Pair<>(key.first, valueId));
    }

    public final Value lookupIntValue(Pair<Integer, Value> key) {
        return lookup(key, intValueIds);
    }

    public final Value lookupValue(Pair<Reference, Value> key) {
        return lookup(canonicalize(key), valueIds);
    }

    /**
     * Two misses give null: the value has no id, or the pair is not in the map. A hit is decoded
     * through the interner, which returns a copy.
     */
    private <T> Value lookup(
            Pair<T, Value> key,
            Map<Pair<T, Integer>, Integer> map) {
        Integer valueId = interner.getId(key.second);
        Integer refId;
        return valueId != null
                && (refId = map.get(new Pair<>(key.first, valueId))) != null
                ? interner.getValue(refId) : null;
    }

    public final Set<Pair<Integer, Value>> getOrCreateSet(Integer id) {
        // The set is created on first request and the same instance is returned afterwards.
        return setsById.computeIfAbsent(id, k -> new HashSet<>());
    }

    /**
     * expandClosure returns a non-TypeAnalysisState value unchanged; otherwise it returns a copy
     * trimmed to the scopes reachable from the symbol.
     */
    private Pair<Reference, Value> canonicalize(Pair<Reference, Value> key) {
        Value value = Language.expandClosure(key.first.symbol, key.second);
        return new Pair<>(key.first, value);
    }
}
