package unnamed;

/**
 * A node that transfers control to other code: a call or an import.
 */
public abstract class Call extends GraphNode {
}
