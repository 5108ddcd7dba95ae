/*
 * Breadth-first search over a DependencyGraph, starting from a set of vertices.
 */
package unnamed;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

import org.jgrapht.Graphs;

public final class ReachabilityCollector {
  /**
   * The vertices of graph reachable from starts along its edges, starts included.
   */
  public Set<GraphVertex> collect(DependencyGraph graph, Set<GraphVertex> starts) {
    Set<GraphVertex> reached = new HashSet<>();
    Queue<GraphVertex> queue = new LinkedList<>(starts);
    while (!queue.isEmpty()) {
      GraphVertex vertex = queue.poll();
      // A start vertex not in the graph is dropped. add returns false for a vertex already
      // reached, so cycles end the search.
      if (graph.containsVertex(vertex) && reached.add(vertex)) {
        queue.addAll(Graphs.successorListOf(graph, vertex));
      }
    }
    return reached;
  }
}
