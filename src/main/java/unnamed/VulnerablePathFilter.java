package unnamed;

import com.google.common.collect.Multimap;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jgrapht.Graphs;

import whitesource.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import whitesource.via.api.vulnerability.mapping.VulnerableElement;

/**
 * Builds a pruned dependency graph for one vulnerability from source reachability, merges it into
 * a caller's graph, and drops files whose vulnerable paths no longer hang off the sources.
 */
public final class VulnerablePathFilter {
  private final ReachabilityChecker checker;
  public final int level;
  private final PathRefiner refiner = new DefaultPathRefiner();
  public final SourceConfig sources;

  public VulnerablePathFilter(int level, SourceConfig sources, ReachabilityChecker checker) {
    this.level = level;
    this.sources = sources;
    this.checker = checker;
  }

  /**
   * "Prunes" a dependency graph w.r.t. the specified vulnerability based on source reachability
   * analysis, adds the result to the given graph and drops the files of vulnerable paths that are
   * no longer reachable from the sources.
   *
   * @param graph {@link DependencyGraph} the pruned graph is added to
   * @param files {@link File} objects; files of unreachable vulnerable paths are removed
   * @param vulnerabilities {@link Multimap} mapping files to {@link VulnerableElement}s.
   * @param vulnerability {@link AnalysisLibVulnerability} whose system path resolves the files
   * @param scanContext {@link ScanContext} the dependency graphs are created from
   */
  public final void prune(
      DependencyGraph graph,
      Set<File> files,
      Multimap<File, VulnerableElement> vulnerabilities,
      AnalysisLibVulnerability vulnerability,
      ScanContext scanContext) {
    Map<Path, Collection<VulnerableElement>> pathVulnerabilities = new HashMap<>();
    // Two graphs come from the same source: this one is only read for its path set, while the
    // second is pruned in place.
    DependencyGraph fullDepGraph = GraphFactory.create(scanContext.source);
    Set<Path> fullDepPaths = refiner.collectPaths(fullDepGraph);

    DependencyGraph prunedGraph = GraphFactory.create(scanContext.source);
    Set<Path> sourcePaths = sources.paths;

    // collect local paths
    vulnerabilities
        .entries()
        .forEach(
            e ->
                pathVulnerabilities.put(
                    Paths.get(
                        refiner
                            .toLocalPath(Paths.get(vulnerability.getVulnerabilitySystemPath()))
                            .toString(),
                        e.getKey().toString()),
                    vulnerabilities.get(e.getKey())));

    Set<Path> vulnerablePaths = pathVulnerabilities.keySet();
    // Runs first so that only vertices lying between sources and vulnerable paths remain;
    // filterPaths then drops sources removed here, because pruneReachable looks up every source
    // vertex.
    refiner.pruneVertices(prunedGraph, sourcePaths, vulnerablePaths);
    PathRefiner.pruneReachable(
        prunedGraph,
        PathRefiner.filterPaths(prunedGraph, sourcePaths),
        vulnerablePaths,
        pathVulnerabilities,
        fullDepPaths,
        checker);
    // Merged before removeStaleFiles, which judges reachability on the merged graph.
    Graphs.addGraph(graph, prunedGraph);
    Set<Path> scopePaths = sources.paths;
    refiner.removeStaleFiles(graph, pathVulnerabilities, files, scopePaths);
  }
}
