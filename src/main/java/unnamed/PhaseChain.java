/*
 * A phase that pairs a first phase with the phase that follows it.
 */
package unnamed;

/**
 * Runs first, then next.
 */
public final class PhaseChain extends Phase {
  public final Phase first;
  public final Phase next;

  public PhaseChain(Phase first, Phase next) {
    this.first = first;
    this.next = next;
  }
}
