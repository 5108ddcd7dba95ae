package unnamed;

/**
 * What the phases of a pipeline run in, handed in by the caller.
 */
public interface PhaseEnvironment {
}
