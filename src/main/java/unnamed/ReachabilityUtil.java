package unnamed;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Finds the symbols that a call on a module-like callee can reach under the callee's name. It
 * starts from the types the analysis state gives for that name and then searches enclosing scopes
 * outward from the callee's parent. A class scope also searches its base classes. The search stops
 * at the first scope with any match. findReachable then replaces each class found by its
 * constructors.
 */
public class ReachabilityUtil {
    public static Set<NamedNode> computeReachable(Module import_, TypeAnalysisState type) {
        Module target = import_;
        Set<NamedNode> frontier = new HashSet<>();
        // Types known from the state come first; scope matches are added to this same set at the
        // end.
        Set<NamedNode> result = type.getInheritedTypes(import_.getParent(), target.name);
        NamedNode current = target.getParent();
        // The frontier starts empty, so the loop runs at least once unless there is no parent
        // scope.
        while (!isSettled(frontier, current)) {
            frontier = current.collectNamedNodes().stream()
                    .filter(x -> x.getName().equals(target.name))
                    .collect(Collectors.toSet());
            // A class with no direct match is also searched through its base classes.
            if (current instanceof ClassNode && !isSettled(frontier, current)) {
                frontier.addAll(((ClassNode) current).getBaseClasses().stream()
                        .map(parent -> parent.findNodesNamed(target.name))
                        .reduce(new HashSet<>(), Sets::union));
            }

            // The search moves one scope outward each round, until matches are found or getParent
            // returns null.
            current = current.getParent();
        }

        result.addAll(frontier);
        return result;
    }

    /**
     * Classes are replaced by their constructors; every other symbol is kept as is.
     */
    private Set<NamedNode> expandAll(Set<NamedNode> symbols) {
        return symbols.stream()
                .map(this::expand)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
    }

    private Set<? extends NamedNode> expand(NamedNode symbol) {
        if (symbol instanceof ClassNode) {
            return ((ClassNode) symbol).getConstructors();
        }

        return Collections.singleton(symbol);
    }

    // The search stops once matches were found or no enclosing scope is left.
    private static boolean isSettled(Set<NamedNode> frontier, NamedNode current) {
        return (frontier != null && !frontier.isEmpty()) || current == null;
    }

    public final Set<NamedNode> findReachable(CallNode stmt, Value type) {
        GraphNode callee = stmt.callee;
        // The assert runs only with assertions on; otherwise a non-Module callee fails at the
        // cast.
        assert callee instanceof Module;
        return expandAll(computeReachable((Module) callee, (TypeAnalysisState) type));
    }
}
