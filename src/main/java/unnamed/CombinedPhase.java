/*
 * A Phase subclass that adds no members, told apart only by its type.
 */
package unnamed;

public final class CombinedPhase extends Phase {
}
