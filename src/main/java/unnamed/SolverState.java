package unnamed;

import java.util.HashSet;
import java.util.Set;

/**
 * Passed to the termination predicate; nodes gains each non-wrapper call target.
 */
public final class SolverState {
    /**
     * represents all Symbol nodes discovered
     */
    Set<Symbol> nodes = new HashSet<>();
}
