package unnamed;

import java.util.LinkedList;
import java.util.function.BiPredicate;

/**
 * Queue of pending pairs of node id and value. toString and anyMatch turn each id back into its
 * node through GraphNode.getById.
 */
public final class WorkList {
    LinkedList<Pair<Integer, Value>> worklist;

    public WorkList() {
        this.worklist = new LinkedList<>();
    }

    @Override
    public final String toString() {
        StringBuilder ab = new StringBuilder();
        ab.append("WorkList size:").append(worklist.size());
        // Every id is resolved through GraphNode.getById, so each pending id must still map to a node.
        worklist.forEach(st -> {
            GraphNode stmt = GraphNode.getById(st.first);
            ab.append("\n\t").append(stmt.getFileName())
                    .append("\t").append(stmt.getId());
        });
        return ab.toString();
    }

    /**
     * Tests pending entries in list order and stops at the first match; an empty list gives false.
     */
    public final boolean anyMatch(BiPredicate<GraphNode, Value> pred) {
        for (Pair<Integer, Value> elem : worklist) {
            if (pred.test(GraphNode.getById(elem.first), elem.second)) {
                return true;
            }
        }
        return false;
    }
}
