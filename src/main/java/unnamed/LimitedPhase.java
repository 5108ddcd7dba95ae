/*
 * A phase that holds the analysis options and the environment it runs in.
 */
package unnamed;

/**
 * Phase bounded by the options' limit.
 */
public final class LimitedPhase extends Phase {
  public final AnalysisOptions options;
  public final PhaseEnvironment environment;

  public LimitedPhase(AnalysisOptions options, PhaseEnvironment environment) {
    this.options = options;
    this.environment = environment;
  }
}
