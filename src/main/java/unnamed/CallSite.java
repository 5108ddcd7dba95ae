/*
 * An assignment node with two public sides. Visitors dispatch on its own type, and its children
 * are always lhs then rhs.
 */
package unnamed;

import com.google.common.collect.Lists;

import java.util.Collection;

/**
 * Assignment or binding edge: lhs receives the value of rhs.
 */
public class CallSite extends GraphNode {
  public GraphNode lhs;
  public GraphNode rhs;

  public CallSite() { }

  public CallSite(GraphNode lhs, GraphNode rhs) {
    this.lhs = lhs;
    this.rhs = rhs;
  }

  /**
   * The named node whose temporaries this assignment may write.
   */
  public final NamedNode getTempSymbol() {
    // Delegates to the scope of this node.
    return getScope();
  }

  @Override
  public <T, R> T accept(NodeVisitor<T, R> visitor, R context) {
    return visitor.visit(this, context);
  }

  @Override
  public final Collection<GraphNode> getChildren() {
    // Builds a fresh list on every call; a side the no-argument constructor left unset appears as
    // a null entry.
    return Lists.newArrayList(lhs, rhs);
  }
}
