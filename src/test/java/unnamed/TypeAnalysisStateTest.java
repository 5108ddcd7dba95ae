/*
 * Checks that TypeAnalysisState behaves as a value. join merges the per-scope type sets of each
 * variable without changing its argument, and snapshots are cut off from later changes made on
 * either side. An entry whose last type is removed disappears, so equals and hashCode match a new,
 * empty state. Every test uses one function scope and two string values.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class TypeAnalysisStateTest {
    private final FunctionNode scope = new FunctionNode("f", List.of());
    private final StringValue a = new StringValue("a");
    private final StringValue b = new StringValue("b");

    @Test
    void joinIsAUnionThatLeavesTheOtherStateAlone() {
        TypeAnalysisState left = new TypeAnalysisState();
        left.addTypes(scope, "x", Set.of(a));
        TypeAnalysisState right = new TypeAnalysisState();
        right.addTypes(scope, "x", Set.of(b));
        // A copy taken before join lets the last assertion prove the whole right state is
        // unchanged, not just its x entry.
        TypeAnalysisState copy = right.copy();

        left.join(right);

        assertEquals(Set.of(a, b), left.getTypes(scope, "x"));
        assertEquals(Set.of(b), right.getTypes(scope, "x"));
        assertEquals(copy, right);
    }

    @Test
    void snapshotsKeepTheStateTheyWereTakenFrom() {
        TypeAnalysisState state = new TypeAnalysisState();
        state.addTypes(scope, "x", Set.of(a));
        TypeAnalysisState snapshot = state.createSnapshot();
        // A snapshot of a snapshot is just as isolated: it still shows only a after both state and
        // snapshot change.
        TypeAnalysisState nested = snapshot.createSnapshot();

        state.addTypes(scope, "x", Set.of(b));
        assertEquals(Set.of(a), snapshot.getTypes(scope, "x"));
        assertEquals(Set.of(a), nested.getTypes(scope, "x"));

        snapshot.addTypes(scope, "y", Set.of(b));
        assertTrue(state.getTypes(scope, "y").isEmpty());
        assertTrue(nested.getTypes(scope, "y").isEmpty());

        // Removing from the snapshot leaves state's {a, b} untouched, and the snapshot now differs
        // from it.
        snapshot.removeTypes(scope, "x", Set.of(a));
        assertEquals(Set.of(a, b), state.getTypes(scope, "x"));
        assertNotEquals(state, snapshot);
    }

    @Test
    void removingTheLastTypeDropsTheScope() {
        TypeAnalysisState state = new TypeAnalysisState();
        state.addTypes(scope, "x", Set.of(a));
        state.removeTypes(scope, "x", Set.of(a));
        // Matching the hash as well shows that no empty set for x or empty scope is left behind.
        assertEquals(new TypeAnalysisState(), state);
        assertEquals(new TypeAnalysisState().hashCode(), state.hashCode());
    }
}
