/*
 * A Module subclass whose visitor dispatch goes to its own visit(InvokeSite) overload.
 */
package unnamed;

/**
 * Plain identifier.
 */
public final class InvokeSite extends Module {
  public InvokeSite() { }

  public InvokeSite(String name) {
    super(name);
  }

  @Override
  public final <T, R> T accept(NodeVisitor<T, R> visitor, R context) {
    return visitor.visit(this, context);
  }
}
