package unnamed;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

public class ReachabilityUtil {
    /**
     * Searches outward from the module's parent scope until some scope holds nodes named like the
     * target. Those nodes are added to the inherited types. If there is no parent, only the
     * inherited types are returned.
     */
    public static Set<Symbol> computeReachable(Module import_, TypeAnalysisState type) {
        Module target = import_;
        Set<Symbol> frontier = new HashSet<>();
        Set<Symbol> result = type.getInheritedTypes(import_.getParent(), target.name);
        Symbol current = target.getParent();
        while (!isSettled(frontier, current)) {
            frontier = current.collectNamedNodes().stream()
                    .filter(x -> x.getName2().equals(target.name))
                    .collect(Collectors.toSet());
            // A composite scope with no direct match is also searched through the scopes returned
            // by describeParent.
            if (current instanceof CompositeSymbol && !isSettled(frontier, current)) {
                frontier.addAll(((CompositeSymbol) current).describeParent().stream()
                        .map(parent -> parent.findNodesNamed(target.name))
                        .reduce(new HashSet<>(), Sets::union));
            }

            // The frontier is replaced on each pass rather than accumulated, so only the nearest
            // matching scope contributes.
            current = current.getParent();
        }

        result.addAll(frontier);
        return result;
    }

    /**
     * Composite symbols are replaced by their edges; every other symbol is kept as is.
     */
    private Set<Symbol> expandAll(Set<Symbol> symbols) {
        return symbols.stream()
                .map(this::expand)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
    }

    private Set<? extends Symbol> expand(Symbol symbol) {
        if (symbol instanceof CompositeSymbol) {
            return ((CompositeSymbol) symbol).collectEdges();
        }

        return Collections.singleton(symbol);
    }

    // The search stops once matches were found or no enclosing scope is left.
    private static boolean isSettled(Set<Symbol> frontier, Symbol current) {
        return (frontier != null && !frontier.isEmpty()) || current == null;
    }

    /**
     * The callee must be a Module and the value a TypeAnalysisState. The assert runs only with
     * -ea, and otherwise the casts fail.
     */
    public final Set<Symbol> findReachable(CallNode stmt, Value type) {
        Node2 callee = stmt.callee;
        assert callee instanceof Module;
        return expandAll(computeReachable((Module) callee, (TypeAnalysisState) type));
    }
}
