/*
 * Decides whether a code scope may be pruned. Subclasses build a code-element graph for a scope
 * and name its start vertex. isPrunable walks that graph depth-first and gathers its leaves,
 * keeping only those whose file is a vertex of the dependency graph. It refuses pruning when any
 * kept leaf matches a vulnerable element or is a function outside the scope's paths.
 */
package unnamed;

import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.traverse.DepthFirstIterator;

import whitesource.via.api.vulnerability.mapping.VulnerableElement;

public abstract class ReachabilityChecker {
  public final boolean isPrunable(
      DependencyGraph depGraph,
      SourceScope source,
      Map<Path, Collection<VulnerableElement>> vulnerabilities) {
    DefaultDirectedGraph<CodeElement, DefaultEdge> scopeGraph;
    // Without a scope graph nothing can be shown, so pruning is refused.
    if ((scopeGraph = buildGraph(source)) == null) {
      return false;
    }

    Set<CodeElement> leaves = new HashSet<>();
    // A leaf is a visited element with no outgoing edges; with a non-null start vertex the
    // iterator visits only elements reachable from it.
    DepthFirstIterator<CodeElement, DefaultEdge> iter =
        new DepthFirstIterator<>(scopeGraph, startVertex());
    while (iter.hasNext()) {
      CodeElement v = iter.next();
      if (scopeGraph.outDegreeOf(v) == 0) {
        leaves.add(v);
      }
    }

    leaves = filterByGraph(leaves, depGraph);
    Set<Path> sinks = source.paths;
    for (CodeElement elem : leaves) {
      // A leaf is harmless only when it lies in a sink file or is not a function, and it matches
      // no vulnerability; any other leaf returns false at once.
      if ((sinks.contains(elem.file)
              || !ElementKind.Function.equals(elem.kind))
          && !matchesVulnerability(vulnerabilities, elem)) {
        continue;
      }

      return false;
    }

    return true;
  }

  private static Set<CodeElement> filterByGraph(Set<CodeElement> elems, DependencyGraph graph) {
    Set<CodeElement> collect = new HashSet<>();
    for (CodeElement e : elems) {
      if (graph.hasVertex(e.file.toString())) {
        collect.add(e);
      }
    }
    return collect;
  }

  private static boolean matchesVulnerability(
      Map<Path, Collection<VulnerableElement>> vulMap, CodeElement elem) {
    for (Map.Entry<Path, Collection<VulnerableElement>> entry : vulMap.entrySet()) {
      Path path = entry.getKey();
      for (VulnerableElement ve : entry.getValue()) {
        boolean result;
        if ("global".equals(ve.getType())) {
          result = isInFile(elem, path);
        } else {
          if (!isInFile(elem, path)) {
            result = false;
          } else {
            // A non-global element matches only when it is a function in the vulnerable file and
            // the vulnerable element's range starts at or below 0 and ends at or above 0, e.g.
            // start 0 and end 12 match while start 5 does not.
            if (ve.getStartLine() <= 0
                && ve.getEndLine() >= 0
                && ElementKind.Function.equals(elem.kind)) {
              result = true;
            } else {
              result = false;
            }
          }
        }

        if (result) {
          return true;
        }
      }
    }
    return false;
  }

  private static boolean isInFile(CodeElement elem, Path path) {
    return elem.file.equals(path);
  }

  public abstract DefaultDirectedGraph<CodeElement, DefaultEdge> buildGraph(SourceScope scope);

  protected abstract CodeElement startVertex();
}
