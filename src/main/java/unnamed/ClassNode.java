/*
 * Models a class in the node tree and resolves its base classes by name in the enclosing scope.
 * getBaseClasses gives the direct bases, and getAllBaseClasses walks them breadth-first.
 * getConstructors falls back to the constructors of all ancestors when the class declares none.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A class: its methods are sub nodes, its base classes are the expressions in bases.
 */
public class ClassNode extends NamedNode {
    private List<GraphNode> bases = new ArrayList<>();

    public ClassNode() {
    }

    /**
     * Returns the live list, so editing it changes the bases that the lookups below resolve.
     */
    public List<GraphNode> getSuperClasses() {
        return bases;
    }

    /**
     * The base classes that resolve by name to classes in scope.
     */
    public Set<NamedNode> getBaseClasses() {
        Set<NamedNode> result = new HashSet<>();
        NamedNode scope = getParent();
        for (GraphNode base : bases) {
            // Only bases written as Module nodes are resolved; other bases are skipped, and so is
            // every base when the class has no parent.
            if (scope != null && base instanceof Module) {
                NamedNode found = scope.findNamedNode(((Module) base).name);
                // A name that resolves back to this class is dropped, so a class never lists
                // itself as a direct base.
                if (found instanceof ClassNode && found != this) {
                    result.add(found);
                }
            }
        }
        return result;
    }

    /**
     * The bases of this class and of its bases.
     */
    public Set<NamedNode> getAllBaseClasses() {
        Set<NamedNode> result = new HashSet<>();
        Queue<NamedNode> queue = new LinkedList<>(getBaseClasses());
        while (!queue.isEmpty()) {
            NamedNode base = queue.poll();
            // add returns false for a class already seen, which keeps a cycle such as A based on B
            // based on A from looping forever.
            if (result.add(base)) {
                // The cast holds because getBaseClasses adds only ClassNode instances.
                queue.addAll(((ClassNode) base).getBaseClasses());
            }
        }
        return result;
    }

    /**
     * The constructors of this class; a class without one uses those of its bases.
     */
    public Set<FunctionNode> getConstructors() {
        Set<FunctionNode> constructors = getSubNodes().stream()
                .filter(node -> node instanceof FunctionNode && ((FunctionNode) node).isConstructor())
                .map(node -> (FunctionNode) node)
                .collect(Collectors.toSet());
        // An empty set means the class declares no constructor, so the constructors of every
        // ancestor are gathered, each found the same way.
        if (constructors.isEmpty()) {
            for (NamedNode base : getAllBaseClasses()) {
                constructors.addAll(((ClassNode) base).getConstructors());
            }
        }
        return constructors;
    }

    @Override
    public <T, R> T accept(NodeVisitor<T, R> visitor, R param) {
        return visitor.visit(this, param);
    }
}
