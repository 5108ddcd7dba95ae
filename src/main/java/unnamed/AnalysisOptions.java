/*
 * Holds the options of an analysis, whose only group is the phase settings, created with every
 * field at its default.
 */
package unnamed;

public final class AnalysisOptions {
    public final PhaseSettings phaseSettings = new PhaseSettings();

    /**
     * Which phases buildPipeline nests; a limit of zero or less leaves out the limited phase.
     */
    public static final class PhaseSettings {
        /**
         * Starts at zero, so by default the limited phase is left out.
         */
        public int limit;
        public boolean skipClassPoolPhases;
        public boolean skipOuterPhases;
    }
}
