package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.nio.dot.DOTImporter;

import whitesource.analysis.utils.ViaLogger;

/**
 * The dot graphs of a folder, keyed by dot file path.
 */
public final class GraphFactory {
  /**
   * Filled by loadDots; loading a key a second time replaces the graph stored under it.
   */
  public final Map<String, DependencyGraph> graphMap = new HashMap<>();
  public final String dotDir;

  public GraphFactory(String dotDir) {
    this.dotDir = dotDir;
    // Every .dot file in the folder is accepted; a folder that cannot be listed leaves the map
    // empty.
    loadDots(new File(dotDir), name -> true);
  }

  /**
   * Reads a DOT file; its vertex ids become vertex names.
   */
  public static DependencyGraph create(String source) {
    DependencyGraph graph = new DependencyGraph(DefaultEdge.class);
    DOTImporter<GraphVertex, DefaultEdge> importer = new DOTImporter<>();
    // Each vertex is handed the graph being filled, so every vertex knows which graph it belongs
    // to.
    importer.setVertexFactory(id -> new GraphVertex(id, graph));
    importer.importGraph(graph, new File(source));
    return graph;
  }

  /**
   * Adds the dot files of dir whose path passes filter; a file that does not load is logged and
   * left out.
   */
  public void loadDots(File dir, Predicate<String> filter) {
    // listFiles gives null when dir cannot be listed as a folder; the check below turns that into
    // no change.
    File[] files = dir.listFiles((d, name) -> name.endsWith(".dot"));
    if (files == null) {
      return;
    }
    // Sorting fixes the order in which graphs are loaded and warnings are logged.
    Arrays.sort(files);
    for (File file : files) {
      String key = file.getPath();
      if (filter.test(key)) {
        try {
          graphMap.put(key, create(key));
        } catch (RuntimeException e) {
          // A bad file is only logged, so one broken dot does not stop the others from loading.
          ViaLogger.getInstance().warn("Could not load dot file " + key + ": " + e.getMessage());
        }
      }
    }
  }

  /**
   * Reads the dot file under key again; throws when it does not load.
   */
  public DependencyGraph loadGraph(String key) {
    // The fresh graph is not put into graphMap, so the map keeps the graph it held before.
    return create(key);
  }

  /**
   * The graph of the dot file named after the jar, "lib/a.jar" giving "a.jar.dot", or null. The
   * dot in dotDir comes before one of the same name elsewhere.
   */
  public DependencyGraph findGraph(String jarPath) {
    // Matching is by file name only, so "lib/a.jar" and "other/a.jar" both look for "a.jar.dot".
    String dotName = new File(jarPath).getName() + ".dot";
    // The comparator gives false for keys in dotDir and true for others; false sorts first, so min
    // picks the dotDir entry.
    return graphMap.entrySet().stream()
        .filter(e -> new File(e.getKey()).getName().equals(dotName))
        .min(Comparator.comparing(e -> !new File(e.getKey()).getParentFile().equals(new File(dotDir))))
        .map(Map.Entry::getValue)
        .orElse(null);
  }

  /**
   * Writes each of the graphs back to its dot file.
   */
  public void save(Set<DependencyGraph> graphs) {
    for (Map.Entry<String, DependencyGraph> entry : graphMap.entrySet()) {
      // Graphs are matched by identity, not equals, so only the instances held in graphMap are
      // written.
      if (graphs.stream().anyMatch(g -> g == entry.getValue())) {
        try (Writer writer = new FileWriter(entry.getKey())) {
          writer.write(PathRefiner.toDot(entry.getValue()));
        } catch (IOException e) {
          ViaLogger.getInstance().warn("Could not save dot file " + entry.getKey() + ": " + e.getMessage());
        }
      }
    }
  }

  /**
   * The archive part of a jdeps label: "a.B (lib/b.jar)" gives "(lib/b.jar)", a label without one
   * gives "".
   */
  public static String typeOf(String label) {
    // lastIndexOf takes the last " (", so only the final parenthesised part counts as the archive.
    int start = label.lastIndexOf(" (");
    return start < 0 ? "" : label.substring(start + 1);
  }

  /**
   * The class part of a jdeps label: "a.B (lib/b.jar)" gives "a.B".
   */
  public static String nameOf(String label) {
    int start = label.lastIndexOf(" (");
    // A label with no " (" is all class name: "a.B" gives "a.B".
    return start < 0 ? label : label.substring(0, start);
  }
}
