package unnamed;

import java.util.List;

/**
 * A call that is linked where it stands and never hoisted into a temporary.
 */
public class UnboundCall extends CallNode {
  public UnboundCall() { }

  public UnboundCall(GraphNode callee, List<GraphNode> arguments) {
    super(callee, arguments);
  }
}
