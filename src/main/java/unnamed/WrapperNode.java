package unnamed;

import com.google.common.collect.Lists;

import java.util.Collection;

/**
 * Graph node that wraps a single child. getChildren always returns a one-element list, which holds
 * null if the no-argument constructor was used.
 */
public class WrapperNode extends GraphNode {
    public WrapperNode() {
    }

    public WrapperNode(GraphNode child) {
        this.child = child;
    }

    GraphNode child;

    @Override
    public final <T, R> T accept(NodeVisitor<T, R> visitor, R context) {
        return visitor.visit(this, context);
    }

    @Override
    public final Collection<GraphNode> getChildren() {
        return Lists.newArrayList(child);
    }
}
