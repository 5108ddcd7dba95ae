/*
 * Double dispatch over graph nodes: a node's accept passes this to visitor.visit, and Java picks
 * the overload for the node's declared class. A visitor overrides only the overloads it needs.
 * Each default overload goes straight to visit(GraphNode), not to the overload of the parent
 * class. So a visitor that overrides visit(Module) sees InvokeSite nodes only through
 * visit(GraphNode), unless it also overrides visit(InvokeSite). The same holds for JoinNode under
 * CallSite and RefTarget under FileInvocation. T is the result type, and R is a context passed
 * along unchanged.
 */
package unnamed;

/**
 * Visitor over the node graph: one overload per node kind, each falling back to
 * {@link #visit(GraphNode, Object)}, which returns null unless a visitor overrides it.
 */
public abstract class NodeVisitor<T, R> {
    /**
     * The one shared fallback: overriding it sets a single default for every node kind.
     */
    public T visit(GraphNode node, R context) {
        return null;
    }

    public T visit(LiteralNode node, R context) {
        return visit((GraphNode) node, context);
    }

    public T visit(LeafNode node, R context) {
        return visit((GraphNode) node, context);
    }

    public T visit(DictNode node, R context) {
        return visit((GraphNode) node, context);
    }

    public T visit(ListNode node, R context) {
        return visit((GraphNode) node, context);
    }

    public T visit(WrapNode node, R context) {
        return visit((GraphNode) node, context);
    }

    public T visit(SetNode node, R context) {
        return visit((GraphNode) node, context);
    }

    public T visit(ReferenceNode node, R context) {
        return visit((GraphNode) node, context);
    }

    public T visit(MemberNode node, R context) {
        return visit((GraphNode) node, context);
    }

    public T visit(WrapperNode node, R context) {
        return visit((GraphNode) node, context);
    }

    public T visit(Module node, R context) {
        return visit((GraphNode) node, context);
    }

    public T visit(InvokeSite node, R context) {
        return visit((GraphNode) node, context);
    }

    public T visit(CallNode node, R context) {
        return visit((GraphNode) node, context);
    }

    public T visit(FileInvocation node, R context) {
        return visit((GraphNode) node, context);
    }

    public T visit(RefTarget node, R context) {
        return visit((GraphNode) node, context);
    }

    public T visit(CallSite node, R context) {
        return visit((GraphNode) node, context);
    }

    public T visit(JoinNode node, R context) {
        return visit((GraphNode) node, context);
    }

    public T visit(ClassNode node, R context) {
        return visit((GraphNode) node, context);
    }

    public T visit(FunctionNode node, R context) {
        return visit((GraphNode) node, context);
    }

    public T visit(ModuleSource node, R context) {
        return visit((GraphNode) node, context);
    }
}
