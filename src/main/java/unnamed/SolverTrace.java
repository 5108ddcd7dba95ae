/*
 * The solver's event callbacks; finish does nothing by default, so an implementation may leave it
 * out.
 */
package unnamed;

import java.util.Stack;

/**
 * Receives the solver's events.
 */
public interface SolverTrace {
    void onTransfer(GraphNode node, Value before, Value after, int worklistSize);

    void onStart();

    void onStack(Stack<Pair<Integer, Value>> itemStack);

    void onEntry(Pair<Integer, Value> entry);

    default void finish() {
    }
}
