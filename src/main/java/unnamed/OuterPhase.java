/*
 * A phase with no state; only its type sets it apart.
 */
package unnamed;

public final class OuterPhase extends Phase {
}
