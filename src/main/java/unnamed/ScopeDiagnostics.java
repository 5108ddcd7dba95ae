/*
 * Writes an analysis scope's loader settings to the log: a count line first, then one indented
 * line per entry.
 */
package unnamed;

import whitesource.analysis.utils.ViaLogger;

public final class ScopeDiagnostics {
  /**
   * Logs the entries of a scope whose hierarchy could not be built.
   */
  public static void dump(AnalysisScope scope) {
    ViaLogger logger = ViaLogger.getInstance();
    logger.log("Analysis scope of " + scope.loaderSettings.size() + " entries:");
    scope.loaderSettings.forEach(entry -> logger.log("  " + entry));
  }
}
