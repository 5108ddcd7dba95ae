package unnamed;

/**
 * One phase of the call-graph context policy; buildPipeline nests them with PhaseChain.
 */
public abstract class Phase {
}
