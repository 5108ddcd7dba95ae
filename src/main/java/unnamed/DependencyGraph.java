/*
 * A JGraphT directed graph that also indexes vertices by name. Its own addVertex and removeVertex
 * update the index, so graph and index stay in step.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;

/**
 * Directed graph of named vertices, such as the classes or files of a jdeps dot graph.
 */
public class DependencyGraph extends DefaultDirectedGraph<GraphVertex, DefaultEdge> {
  private final Map<String, GraphVertex> byName = new HashMap<>();

  public DependencyGraph(Class<? extends DefaultEdge> edgeClass) {
    super(edgeClass);
  }

  public boolean hasVertex(String name) {
    return byName.containsKey(name);
  }

  public GraphVertex getVertex(String name) {
    return byName.get(name);
  }

  public boolean addNamedVertex(GraphVertex vertex) {
    // Goes through the overriding addVertex, so the name index is updated too.
    return addVertex(vertex);
  }

  @Override
  public boolean addVertex(GraphVertex vertex) {
    boolean added = super.addVertex(vertex);
    if (added) {
      // Only a vertex the graph actually accepted is indexed, so a rejected duplicate leaves the
      // existing entry alone.
      byName.put(vertex.name(), vertex);
    }
    return added;
  }

  @Override
  public boolean removeVertex(GraphVertex vertex) {
    // The index entry is dropped only when the graph really held the vertex.
    boolean removed = super.removeVertex(vertex);
    if (removed) {
      byName.remove(vertex.name());
    }
    return removed;
  }
}
