/*
 * Graph node for a member access; the object expression is its only child and the member's name is
 * stored beside it.
 */
package unnamed;

import java.util.Collection;
import java.util.Collections;

/**
 * Member expression child.name, such as a.b.
 */
public class MemberNode extends GraphNode {
  public MemberNode() { }

  public MemberNode(GraphNode child, String name) {
    this.child = child;
    this.name = name;
  }

  /**
   * Public and mutable; getChildren reads child again on every call.
   */
  public GraphNode child;
  public String name;

  @Override
  public final <T, R> T accept(NodeVisitor<T, R> visitor, R context) {
    return visitor.visit(this, context);
  }

  @Override
  public final Collection<GraphNode> getChildren() {
    // A null child yields a one-element collection holding null.
    return Collections.singleton(child);
  }
  
}
