/*
 * Splits the class path string into its non-empty entries once, at construction, for the loaders
 * to read.
 */
package unnamed;

import java.util.List;

/**
 * What a class hierarchy is built from.
 */
public final class AnalysisScope {
  /**
   * The class path entries, jars or folders, that the loaders read.
   */
  public final List<String> loaderSettings;

  public AnalysisScope(String classPath) {
    this.loaderSettings = ClassPaths.entries(classPath);
  }
}
