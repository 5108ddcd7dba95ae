/*
 * A FileInvocation subclass with its own visitor overload, built from a name and a path.
 */
package unnamed;

/**
 * Import of every name of a file.
 */
public final class RefTarget extends FileInvocation {
  public RefTarget() { }

  public RefTarget(String name, String path) {
    super(name, path);
  }

  @Override
  public final <T, R> T accept(NodeVisitor<T, R> visitor, R context) {
    return visitor.visit(this, context);
  }
}
