/*
 * A named vertex of a DependencyGraph that also keeps a link to the graph that created it.
 */
package unnamed;

/**
 * Vertex of a dependency graph; vertices are equal when their names are.
 */
public final class GraphVertex {
  private final String name;
  final DependencyGraph graph;

  public GraphVertex(String name, DependencyGraph graph) {
    this.name = name;
    this.graph = graph;
  }

  public String name() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    // The graph field plays no part, so vertices with the same name in different graphs are equal
    // and hash alike.
    return o instanceof GraphVertex && name.equals(((GraphVertex) o).name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  @Override
  public String toString() {
    return name;
  }
}
