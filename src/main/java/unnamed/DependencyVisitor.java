/*
 * Visitor that gives each module, class or function the names it introduces through addName.
 * collectImports takes the module's flat nodes that are not themselves named nodes, expands list
 * nodes recursively, and keeps the name of every CallSite whose left side is an InvokeSite. That
 * covers import bindings, assignments to plain names and declarations. Leaf nodes yield nothing,
 * and join nodes are handled as call sites.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class DependencyVisitor extends NodeVisitor {
    protected void collectImports(final NamedNode module) {
        var flattened = new ArrayList<GraphNode>();

        module.getFlatNodes()
                .stream()
                .filter(x -> !(x instanceof NamedNode))
                .forEach(
                        x -> {
                            var children = flatten(x);
                            flattened.addAll(children);
                        }
                );

        // Only the left side of each CallSite is examined, so a member target, as in a.b = c, adds
        // no name.
        var imports = flattened.stream()
                .filter(x -> x instanceof CallSite)
                .filter(x -> ((CallSite) x).lhs instanceof InvokeSite)
                .map(x -> ((InvokeSite) ((CallSite) x).lhs).name)
                .collect(Collectors.toList());

        imports.forEach(module::addName);
    }

    /**
     * Gathers the names of the nodes that collectNamedNodes returns into a set, so duplicates
     * collapse.
     */
    protected static Set<String> collectNames(NamedNode module) {
        return module.collectNamedNodes().stream().map(NamedNode::getName).collect(Collectors.toSet());
    }

    /**
     * Depth first, with x placed before its items, so a list [a, [b]] gives the list, a, the inner
     * list, then b.
     */
    private List<GraphNode> flatten(GraphNode x) {
        List<GraphNode> flattened = new ArrayList<>();
        flattened.add(x);
        if (x instanceof ListNode) {
            for (GraphNode member : ((ListNode) x).items) {
                flattened.addAll(flatten(member));
            }
        }
        return flattened;
    }


    @Override
    public final Object visit(LeafNode node, Object o) {
        return null;
    }

    @Override
    public final Object visit(JoinNode node, Object o) {
        return visit((CallSite) node, o);
    }

    @Override
    public final Object visit(ClassNode node, Object o) {
        collectImports(node);
        return null;
    }

    @Override
    public final Object visit(FunctionNode node, Object o) {
        // Parameter names come first, then the *args name, then the **kwargs name, and imports are
        // collected last.
        var params = node.getParams();
        for (var name : params) {
            node.addName(name);
        }
        node.addName(node.getVarargsName());
        node.addName(node.getKwargsName());
        collectImports(node);
        return null;
    }

    @Override
    public final Object visit(ModuleSource opaqueMember, Object o) {
        collectImports(opaqueMember);
        return null;
    }
}
