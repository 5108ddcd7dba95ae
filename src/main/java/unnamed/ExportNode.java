/*
 * A leaf node whose parent is a module source, made only through of; it has no children, and
 * visitors dispatch on its own type.
 */
package unnamed;

import java.util.Collection;
import java.util.Collections;

/**
 * Export point at the end of a file's flow.
 */
public final class ExportNode extends GraphNode {
  private ExportNode(ModuleSource source) {
    this.parent = source;
  }

  public static ExportNode of(ModuleSource source) {
    return new ExportNode(source);
  }

  @Override
  public final <T, R> T accept(NodeVisitor<T, R> visitor, R context) {
    return visitor.visit(this, context);
  }

  @Override
  public final Collection<GraphNode> getChildren() {
    // Always empty, so a traversal stops here.
    return Collections.emptyList();
  }
}
