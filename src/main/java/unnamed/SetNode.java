/*
 * A childless graph node whose parent is set at construction; only code in this package can create
 * one.
 */
package unnamed;

import java.util.Collection;
import java.util.Collections;

/**
 * Follows an import-all node in the flow of its named node.
 */
public final class SetNode extends GraphNode {
  SetNode(NamedNode parent) {
    this.parent = parent;
  }

  @Override
  public final <T, R> T accept(NodeVisitor<T, R> visitor, R context) {
    return visitor.visit(this, context);
  }

  @Override
  public final Collection<GraphNode> getChildren() {
    // With no children, walks that follow getChildren stop at this node.
    return Collections.emptyList();
  }
}
