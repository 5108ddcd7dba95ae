/*
 * Trace sink that writes solver events as text lines. The start and finish lines always print;
 * every other line prints only when its package-private flag is set, and all flags default to
 * false.
 */
package unnamed;

import java.io.PrintStream;
import java.util.Stack;

/**
 * Prints the solver's events to standard output; each flag turns on one kind of line.
 */
public final class VerboseTrace implements SolverTrace {
    boolean printNodes;
    boolean printEdges;
    boolean printCalls;
    boolean printValues;
    boolean printTypes;
    boolean printFlow;
    /**
     * Captures System.out when the trace is built, so a later System.setOut does not redirect it.
     */
    private final PrintStream out = System.out;
    /**
     * Counts every transfer whether or not anything is printed; finish reports the total.
     */
    private int steps;

    @Override
    public void onTransfer(GraphNode node, Value before, Value after, int worklistSize) {
        steps++;
        if (printNodes) out.println("node " + node.getId() + " " + node.getClass().getSimpleName());
        if (printValues) out.println("  context " + before);
        if (printTypes) out.println("  out " + after);
        if (printFlow) out.println("  worklist " + worklistSize);
    }

    @Override
    public void onStart() {
        out.println("solver start");
    }

    @Override
    public void onStack(Stack<Pair<Integer, Value>> itemStack) {
        if (printCalls) out.println("call stack depth " + itemStack.size());
    }

    @Override
    public void onEntry(Pair<Integer, Value> entry) {
        if (printEdges) out.println("enqueue " + entry.first);
    }

    @Override
    public void finish() {
        out.println("solver finished after " + steps + " steps");
    }
}
