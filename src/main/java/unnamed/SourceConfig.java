/*
 * Immutable holder of a project's source file paths.
 */
package unnamed;

import java.nio.file.Path;
import java.util.Set;

/**
 * The project's source files, as vertex paths of its dependency graph.
 */
public final class SourceConfig {
  public final Set<Path> paths;

  public SourceConfig(Set<Path> paths) {
    this.paths = paths;
  }
}
