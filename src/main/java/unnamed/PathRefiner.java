package unnamed;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import org.jgrapht.Graphs;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.nio.dot.DOTExporter;

import whitesource.analysis.utils.ViaLogger;
import whitesource.via.api.vulnerability.mapping.VulnerableElement;

/** Class responsible for refining vulnerability paths. */
public abstract class PathRefiner {
  /** Returns the paths of the given graph. */
  public abstract Set<Path> collectPaths(DependencyGraph graph);

  public abstract Path toLocalPath(Path path);

  /**
   * Paths without a vertex are skipped; names that do not parse as a Path are dropped from the
   * result, so they never count as reached.
   */
  private Set<Path> resolvePaths(DependencyGraph graph, Set<Path> paths) {
    Set<GraphVertex> collect = new HashSet<>();
    paths.forEach(
        p -> {
          String name = p.toString();
          if (graph.hasVertex(name)) {
            collect.add(new GraphVertex(name, graph));
          }
        });
    return new ReachabilityCollector().collect(graph, collect).stream()
        .filter(v -> parsePath(v.name()) != null)
        .map(v -> parsePath(v.name()))
        .collect(Collectors.toSet());
  }

  protected abstract Path toAbsolute(Path path);

  /** Filters out paths that are not included in the graph. */
  public static Set<Path> filterPaths(DependencyGraph graph, Set<Path> paths) {
    // Works on a copy so the caller's set is untouched; removal waits until after the loop to
    // avoid modifying the set while iterating.
    Set<Path> filtered = new HashSet<>(paths);
    Set<Path> notFound = new HashSet<>();
    for (Path p : filtered) {
      if (!graph.hasVertex(p.toString())) {
        notFound.add(p);
      }
    }
    filtered.removeAll(notFound);
    return filtered;
  }

  /**
   * "Prunes" vertices from the graph based on the given paths. Vertices that are not reachable
   * from firstPaths AND do not reach secondPaths are removed.
   *
   * @param graph DependencyGraph to prune
   * @param firstPaths Vertex paths to start search from
   * @param secondPaths End vertex paths for the search
   */
  public final void pruneVertices(
      DependencyGraph graph, Set<Path> firstPaths, Set<Path> secondPaths) {
    Set<Path> firstFiltered = resolvePaths(graph, firstPaths);
    DependencyGraph reverse = new DependencyGraph(DefaultEdge.class);
    Graphs.addGraphReversed(reverse, graph);
    // Collecting on the reversed graph gives the vertices that reach secondPaths in the original
    // direction.
    Set<Path> secondFiltered = resolvePaths(reverse, secondPaths);
    Set<GraphVertex> toRemove = new HashSet<>();
    graph
        .vertexSet()
        .forEach(
            v -> {
              // A vertex survives only if it is in both sets; an unparsable name yields null and
              // is always removed.
              if (!firstFiltered.contains(parsePath(v.name()))
                  || !secondFiltered.contains(parsePath(v.name()))) {
                toRemove.add(v);
              }
            });
    graph.removeAllVertices(toRemove);
  }

  /**
   * "Prunes" edges from the graph based on whether a vertex can (or is necessarily going to) invoke
   * a vulnerable code element from a vulnerable file. This check is performed by common reachability
   * analysis (i.e. traverse the graph from given sources and look for vulnerable invocations).
   *
   * @param graph DependencyGraph to prune
   * @param sourcePaths Traversal start vertices
   * @param blockingPaths Vertex paths at which the scan of a vertex's neighbors stops
   * @param vulnerabilities Mapping between Path and VulnerableElement
   * @param targetPaths Traversal target vertices
   * @param checker Custom traversal behavior
   */
  public static void pruneReachable(
      DependencyGraph graph,
      Set<Path> sourcePaths,
      Set<Path> blockingPaths,
      Map<Path, Collection<VulnerableElement>> vulnerabilities,
      Set<Path> targetPaths,
      ReachabilityChecker checker) {
    // Depth-first walk with an explicit stack; visited holds neighbours only, so each neighbour is
    // examined from the first vertex that reaches it.
    Stack<Path> stack = new Stack<>();
    Set<Path> visited = new HashSet<>();
    stack.addAll(sourcePaths);

    while (!stack.isEmpty()) {
      Path currentPath = stack.pop();
      // Sources must exist as vertices; callers pass them through filterPaths.
      GraphVertex v = graph.getVertex(currentPath.toString());

      for (GraphVertex n : Graphs.successorListOf(graph, v)) {
        Path neighborPath = Paths.get(n.name());
        if (blockingPaths.contains(neighborPath)) {
          // Stops scanning the remaining neighbours of this vertex, not just the blocking one.
          break;
        }
        if (visited.contains(neighborPath)) {
          continue;
        }
        visited.add(neighborPath);

        if (targetPaths.contains(neighborPath)) {
          // The checker's scope is every target path plus the current vertex, rooted at the
          // current vertex.
          Set<Path> newSourcePaths = new HashSet<>(targetPaths);
          newSourcePaths.add(currentPath);
          SourceScope source = new SourceScope(newSourcePaths, currentPath);
          if (checker.isPrunable(graph, source, vulnerabilities)) {
            graph.removeEdge(graph.getVertex(currentPath.toString()), graph.getVertex(neighborPath.toString()));
          }
        }
        // Only neighbours whose edge survived are expanded, so the walk never continues across a
        // pruned edge.
        if (graph.containsEdge(graph.getVertex(currentPath.toString()), graph.getVertex(neighborPath.toString()))) {
          stack.push(neighborPath);
        }
      }
    }
  }

  /**
   * Removes the files of vulnerable paths that are not reachable from the scope paths.
   */
  public final void removeStaleFiles(
      DependencyGraph graph,
      Map<Path, Collection<VulnerableElement>> pathVuls,
      Set<File> files,
      Set<Path> scopePaths) {
    // A vulnerable path drops its file when it is not reachable from the scope; toAbsolute maps it
    // back to the form stored in files.
    Set<Path> graphPathNames = resolvePaths(graph, scopePaths);
    for (Path vulPath : pathVuls.keySet()) {
      if (!graphPathNames.contains(vulPath)) {
        files.remove(toAbsolute(vulPath).toFile());
      }
    }
  }

  public static String toDot(DependencyGraph graph) {
    DOTExporter<GraphVertex, DefaultEdge> exporter;
    (exporter = new DOTExporter<>())
        .setVertexIdProvider(
            v -> "\"" + v.name() + "\"");
    StringWriter writer = new StringWriter();
    exporter.exportGraph(graph, writer);
    return writer.toString();
  }

  /**
   * Returns null instead of throwing, so one bad vertex name does not abort refinement.
   */
  protected static Path parsePath(String path) {
    Path result = null;
    try {
      result = Paths.get(path);
    } catch (InvalidPathException e) {
      ViaLogger.getInstance()
          .debug("Encountered invalid path during refinement: " + e.getMessage());
    }
    return result;
  }
}
