package unnamed;

import java.util.HashSet;
import java.util.Set;

/**
 * Passed to the termination predicate; nodes gains each non-wrapper call target.
 */
public final class SolverState {
    /**
     * represents all NamedNode nodes discovered
     */
    Set<NamedNode> nodes = new HashSet<>();
}
