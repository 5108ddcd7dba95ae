/*
 * Hands out one MarkedNode per class and call, creating it on the first request.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Solver settings: one mark per (class, call) pair.
 */
public final class Settings {
    private final Map<Pair<ClassNode, Call>, MarkedNode> marks = new HashMap<>();

    public MarkedNode lookupMark(ClassNode classNode, Call call) {
        // A later lookup with an equal pair gets the same node, so its mark persists.
        return marks.computeIfAbsent(new Pair<>(classNode, call), k -> new MarkedNode());
    }
}
