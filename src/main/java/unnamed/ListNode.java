/*
 * Graph node for a list literal. Its items list is returned as is as its children, so later
 * changes to items show up in traversal; toString prints the items.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Collection data type.
 */
public final class ListNode extends GraphNode {
  public List<GraphNode> items;

  public ListNode() {
    this.items = new ArrayList<>();
  }

  @Override
  public final <T, R> T accept(NodeVisitor<T, R> visitor, R context) {
    return visitor.visit(this, context);
  }

  @Override
  public final Collection<GraphNode> getChildren() {
    return items;
  }

  @Override
  public final String toString() {
    return items.toString();
  }
}
