/*
 * Records, for each call, the set of context nodes it was seen in, and can merge all those sets
 * into one.
 */
package unnamed;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class CallSiteRegistry {
    private Map<Call, Set<NamedNode>> callSites;

    public CallSiteRegistry() {
        callSites = new HashMap<>();
    }

    public final void add(Call node, NamedNode contextNode) {
        callSites.putIfAbsent(node, new HashSet<>());
        callSites.get(node).add(contextNode);
    }


    public final Set<NamedNode> getAllCallSites() {
        // Folds the per-call sets together with Guava's union, so a context shared by several
        // calls appears once; with no calls recorded the empty seed set is returned.
        return callSites.values().stream().reduce(new HashSet<>(), Sets::union);
    }

    @Override
    public final String toString() {
        return "CallSites{" +
                "callsites=" + callSites +
                '}';
    }
}
