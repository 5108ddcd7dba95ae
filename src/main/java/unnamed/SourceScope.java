/*
 * Holds a set of paths with a root path, and offers a file filter that matches against those paths
 * made absolute.
 */
package unnamed;

import java.io.File;
import java.nio.file.Path;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public final class SourceScope {
  Set<Path> paths;
  public Path root;

  public SourceScope(Set<Path> paths, Path root) {
    this.paths = paths;
    this.root = root;
  }

  public final Predicate<File> absoluteFileFilter() {
    return paths.stream().map(p -> p.toFile().getAbsoluteFile()).collect(Collectors.toSet())::contains;
  }
}
