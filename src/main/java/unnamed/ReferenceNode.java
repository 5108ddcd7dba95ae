package unnamed;

import java.util.Collection;
import java.util.Collections;

/**
 * Expression that refers to an object in the program environment.
 */
public final class ReferenceNode extends GraphNode {
  /**
   * The source is stored as parent. With no children, traversals stop here.
   */
  public ReferenceNode(ModuleSource source) {
    this.parent = source;
  }

  @Override
  public final <T, R> T accept(NodeVisitor<T, R> visitor, R context) {
    return visitor.visit(this, context);
  }

  @Override
  public final Collection<GraphNode> getChildren() {
    return Collections.emptyList();
  }
}
