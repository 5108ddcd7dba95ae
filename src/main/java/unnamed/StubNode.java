package unnamed;

import java.util.Collection;
import java.util.Collections;

/**
 * Stub node standing in for a symbol.
 */
public final class StubNode extends GraphNode {
  /**
   * parent must be non-null for toString.
   */
  StubNode(NamedNode parent) {
    this.parent = parent;
  }

  @Override
  public final <T, R> T accept(NodeVisitor<T, R> visitor, R context) {
    return visitor.visit(this, context);
  }

  @Override
  public final Collection<GraphNode> getChildren() {
    return Collections.emptyList();
  }

  @Override
  public final String toString() {
    // Uses getName on the parent, which must be set.
    return "StubNode of " + parent.getName();
  }
}
