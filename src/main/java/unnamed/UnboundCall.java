/*
 * CallNode subclass that adds only a no-argument constructor; all behaviour is inherited.
 */
package unnamed;

/**
 * A call that is linked where it stands and never hoisted into a temporary.
 */
public class UnboundCall extends CallNode {
  public UnboundCall() { }
}
