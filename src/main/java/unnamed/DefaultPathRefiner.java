/*
 * Turns the vertex names of a dependency graph into paths relative to a fixed root. The root is
 * the absolute, normalized working directory unless another is given. Names for which parsePath
 * returns null are skipped, and paths outside the root are left as they are.
 */
package unnamed;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Vertex names are file paths relative to the project root, the working directory by default.
 */
public final class DefaultPathRefiner extends PathRefiner {
  private final Path root;

  public DefaultPathRefiner() {
    this(Paths.get(""));
  }

  public DefaultPathRefiner(Path root) {
    this.root = root.toAbsolutePath().normalize();
  }

  /**
   * The vertex names that parse as paths.
   */
  @Override
  public Set<Path> collectPaths(DependencyGraph graph) {
    return graph.vertexSet().stream()
        .map(v -> parsePath(v.name()))
        .filter(Objects::nonNull)
        .collect(Collectors.toSet());
  }

  /**
   * A path under the root made relative to it; any other path is returned unchanged.
   */
  @Override
  public Path toLocalPath(Path path) {
    Path absolute = path.toAbsolutePath().normalize();
    // Only an absolute path under the root is shortened: with root /p, /p/a/B.java gives a/B.java,
    // while a/B.java and /q/C.java come back unchanged.
    return path.isAbsolute() && absolute.startsWith(root) ? root.relativize(absolute) : path;
  }

  @Override
  protected Path toAbsolute(Path path) {
    // A relative path is resolved against the root; an absolute path replaces it.
    return root.resolve(path).normalize();
  }
}
