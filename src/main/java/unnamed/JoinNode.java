/*
 * A CallSite subclass that dispatches to visit(JoinNode), which by default falls back to
 * visit(GraphNode).
 */
package unnamed;

/**
 * Default assignment: lhs takes rhs only while it has no types yet.
 */
public final class JoinNode extends CallSite {
  public JoinNode() { }

  @Override
  public final <T, R> T accept(NodeVisitor<T, R> visitor, R context) {
    return visitor.visit(this, context);
  }
}
