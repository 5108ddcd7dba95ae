package unnamed;

/**
 * Module node that carries a single member node as its body.
 */
public final class NamespaceNode extends Module {
  public NamespaceNode(String name) {
    super(name);
  }

  public MemberNode body;
}
