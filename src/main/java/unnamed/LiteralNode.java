/*
 * Leaf graph node holding a literal's value and label as strings, with no children.
 */
package unnamed;

import java.util.Collection;
import java.util.Collections;

public class LiteralNode extends GraphNode {
  String value;

  String label;

  @Override
  public final <T, R> T accept(NodeVisitor<T, R> visitor, R context) {
    return visitor.visit(this, context);
  }

  @Override
  public final Collection<GraphNode> getChildren() {
    return Collections.emptyList();
  }

}
