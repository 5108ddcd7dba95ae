/*
 * Resolves the types produced at a call site from the callee exit values that CallGraphBuilder
 * caches. resolveTypes finds the context whose recorded value at the site equals the given value,
 * takes the preceding Call node's value in that context, binds arguments for each target through
 * the builder's applyCallEffect, and gathers the types of each callee's temp names from its cached
 * exit. It works on the builder's graph and targetFinder.
 */
package unnamed;

import java.util.HashSet;
import java.util.Set;

final class CallTargetResolver implements ExpressionTypeResolver {
    private CallGraphBuilder owner;
    private final Language factory;

    public CallTargetResolver(CallGraphBuilder owner, Language factory) {
        this.owner = owner;
        this.factory = factory;
    }

    /*
     * collects the types bound in the exit environments of the call site's callees
     */
    @Override
    public final Set<NamedNode> resolveTypes(
            CallSite e,
            Value edgeValue
    ) {
        Set<NamedNode> result = new HashSet<>();

        Set<Value> candidates = matchingReceivers(e, edgeValue);
        // Exactly one context is expected to match; with none, next() on the empty set throws.
        assert candidates.size() == 1;
        Value exp = candidates.iterator().next();
        // The call site's first in-edge is expected to be the Call whose result is being resolved.
        GraphNode v = e.getInEdges().iterator().next();
        assert v instanceof Call;
        Pair<Integer, Value> ni = new Pair<>(v.getId(), exp);
        Value envJ = owner.graph.lookupIntValue(ni);

        Call call = (Call) v;
        Set<NamedNode> targets;
        if (call instanceof CallNode) {
            // Targets come from the call site's value, while bindings below use envJ, the value
            // recorded at the Call for the matched context.
            targets = owner.targetFinder.findReachable((CallNode) call, edgeValue);
        } else {
            assert call instanceof FileInvocation;
            targets = owner.importTargets(call);
        }
        for (NamedNode callee : targets) {
            // a value that is its own type, such as a literal, has no body to call
            if (callee instanceof Expression) continue;
            if (callee instanceof ModuleSource) {
                result.addAll(collectTargets(callee, factory.createValue()));
                // A module counts as its own type only when nothing has been collected so far,
                // including results from earlier targets.
                if (result.isEmpty()) result.add(callee);
                continue;
            }
            // The entry built here must equal the one used when propagateCall cached the exit, or
            // the lookup in collectTargets finds nothing.
            Value exitEnv = owner.applyCallEffect(envJ, call, callee);
            result.addAll(collectTargets(callee, (TypeAnalysisState) exitEnv));
        }
        return result;
    }

    private Set<NamedNode> collectTargets(NamedNode callee, TypeAnalysisState exitEnv) {
        Set<NamedNode> result = new HashSet<>();
        exitEnv = (TypeAnalysisState) owner.graph.lookupValue(new Pair<>(callee.getTypeInfo(), exitEnv));
        // no exit is cached while the callee is still being analysed
        if (exitEnv == null) return result;
        // Temp names hold the callee's results; propagateCall keeps them in the exit value it
        // caches.
        for (NamedVariable temp : callee.tempNames) {
            Set<NamedNode> current = exitEnv.getTypes(callee, temp.name);
            result.addAll(current);
        }
        return result;
    }

    private Set<Value> matchingReceivers(
            CallSite e,
            Value edgeValue1
    ) {
        ValueCache tf = owner.graph;
        Set<Pair<Integer, Value>> xss = tf.getOrCreateSet(e.getId());
        Set<Value> result = new HashSet<>();
        // Every context recorded for the site is checked, and the contexts whose stored value
        // equals edgeValue1 are kept.
        for (Pair<Integer, Value> xs : xss) {
            Value edgeValue = xs.second;
            Pair<Integer, Value> ni = new Pair<>(e.getId(), edgeValue);
            Value envsJ = tf.lookupIntValue(ni);
            if (envsJ.equals(edgeValue1)) {
                result.add(edgeValue);
            }
        }
        return result;
    }
}
