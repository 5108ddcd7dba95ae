/*
 * An import node holding the module name as written and its resolved path; it has no children.
 */
package unnamed;

import java.util.Collection;
import java.util.Collections;

/**
 * Import of a file: name is the module as written, path the resolved file or null.
 */
public class FileInvocation extends Call {
  public String name;
  private String path;

  public FileInvocation() { }

  public FileInvocation(String name, String path) {
    this.name = name;
    this.path = path;
  }

  public final String getPath() {
    return path;
  }

  @Override
  public <T, R> T accept(NodeVisitor<T, R> visitor, R context) {
    return visitor.visit(this, context);
  }

  @Override
  public final Collection<GraphNode> getChildren() {
    // Always empty, so a traversal stops at an import.
    return Collections.emptyList();
  }
}
