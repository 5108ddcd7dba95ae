/*
 * Mutable settings for one analysis run: the language, input file or directory, options, resolver
 * factory, logger, solver-state filter and file filter. By default logging does nothing, the
 * solver filter rejects every state, and javaHome is the running JVM's.
 */
package unnamed;

import java.io.File;
import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.function.Predicate;

public final class AnalysisConfig {
  public LanguageType language ;
  public File file;
  public AnalysisOptions options = new AnalysisOptions();
  public ResolverFactory resolverFactory;
  public Consumer<String> logger = str -> {};
  public Predicate<SolverState> filter = c -> false;
  public Path directory;
  public Predicate<File> fileFilter;
  /**
   * The JDK whose tools are run; by default the running one.
   */
  public String javaHome = System.getProperty("java.home");

  public String getJavaHome() {
    return javaHome;
  }
}
