/*
 * Graph node for a starred argument with one child, dispatched to the visitor's WrapNode overload.
 */
package unnamed;

import com.google.common.collect.Lists;

import java.util.Collection;

/**
 * Starred argument: *child.
 */
public final class WrapNode extends GraphNode {
  GraphNode child;

  public WrapNode() { }

  @Override
  public final <T, R> T accept(NodeVisitor<T, R> visitor, R context) {
    return visitor.visit(this, context);
  }

  @Override
  public final Collection<GraphNode> getChildren() {
    // Builds a new list on each call.
    return Lists.newArrayList(child);
  }
}
