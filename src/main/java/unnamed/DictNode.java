/*
 * Graph node for a dictionary literal that maps key nodes to value nodes. getChildren returns all
 * values followed by all keys, so a traversal visits both sides of every entry.
 */
package unnamed;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Wrapper for dictionary object.
 */
public final class DictNode extends GraphNode {
  public Map<InvokeSite, GraphNode> entries;

  public DictNode() {
    this.entries = new HashMap<>();
  }

  @Override
  public final <T, R> T accept(NodeVisitor<T, R> visitor, R context) {
    return visitor.visit(this, context);
  }

  @Override
  public final Collection<GraphNode> getChildren() {
    ArrayList<GraphNode> children = Lists.newArrayList(entries.values());
    children.addAll(entries.keySet());
    return children;
  }
  
}
