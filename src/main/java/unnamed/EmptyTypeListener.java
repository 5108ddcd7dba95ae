/*
 * Trace listener whose start, stack, entry and transfer callbacks all return at once, for solver
 * runs that need a SolverTrace but record nothing.
 */
package unnamed;

import java.util.Stack;

public final class EmptyTypeListener implements SolverTrace {
    @Override
    public final void onTransfer(GraphNode node, Value before, Value after, int worklistSize) {
        return;
    }

    @Override
    public final void onStart() {
        return;
    }

    @Override
    public final void onStack(Stack<Pair<Integer, Value>> itemStack) {
        return;
    }

    @Override
    public final void onEntry(Pair<Integer, Value> entry) {
        return;
    }
}
