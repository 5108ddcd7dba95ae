/*
 * A childless graph node holding a name; subclasses such as InvokeSite share its field.
 */
package unnamed;

import java.util.Collection;
import java.util.Collections;

/**
 * Reference to a name.
 */
public class Module extends GraphNode {
  public String name;

  public Module() { }

  public Module(String name) {
    this.name = name;
  }

  @Override
  public <T, R> T accept(NodeVisitor<T, R> visitor, R context) {
    return visitor.visit(this, context);
  }

  @Override
  public final Collection<GraphNode> getChildren() {
    // With no children, walks such as ResolverFactory.assign stop at this node.
    return Collections.emptyList();
  }

  @Override
  public String toString() {
    // Returns null when name was never set.
    return name;
  }
}
