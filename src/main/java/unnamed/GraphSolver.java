/*
 * A solver that works over a set of references in a given language.
 */
package unnamed;

import java.util.Set;

public interface GraphSolver {
    void solve(Set<Reference> references, Language language);
}
