/*
 * Finds classes reached through Java reflection and adds them to the jdeps dependency graphs.
 * analyze runs rounds. In each round, every analyzable graph holding reflection vertices is
 * scanned for methods that call both user methods and java.lang.reflect, and the user methods they
 * call are handed to the resolver. Newly discovered classes are copied out and run through jdeps,
 * and the reloaded graphs then supply their jar paths. When a round finds nothing new, the
 * collected source-to-target edges are written into the graphs and exposed by class name in
 * reflectiveTargets, and the temporary class directory is deleted.
 */
package unnamed;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;

import whitesource.analysis.utils.ViaLogger;

public final class ReflectionDependencyAnalyzer {

  private static final ViaLogger logger =
      ViaLogger.getInstance();
  private final String classPath;
  private final File classesDir;
  private final File dotsDir;
  /**
   * Set by any failed graph load or jdeps round; analyze returns it, so true means something
   * failed.
   */
  private boolean failed = false;
  private final JdepsRunner jdepsRunner;
  private final GraphFactory graphs;
  private final ReflectionResolver resolver;
  /**
   * Maps each source entry to the entries the resolver linked it to. Only sources with a resolved
   * jar are stored, and the map is never cleared, so repeated analyze calls add to it.
   */
  private final Map<JarClassEntry, Set<JarClassEntry>> reflectionEdges = new HashMap<>();
  /**
   * Class-name view of reflectionEdges filled at the end of analyze; targets of one class name
   * found under different jars end up merged in one set.
   */
  public final Map<String, Set<String>> reflectiveTargets = new HashMap<>();
  private int runCount;
  public Set<String> reflectiveClasses;

  public ReflectionDependencyAnalyzer(
      String classPath,
      File workDir,
      ClassPool classPool,
      GraphFactory graphs,
      AnalysisConfig analysisConfig) {
    this.graphs = graphs;
    this.classPath = classPath;
    // Both directories are made with mkdir, which creates only the last level, so workDir must
    // already exist for them to appear.
    dotsDir = new File(workDir, "reflection_dots");
    dotsDir.mkdir();
    jdepsRunner = JdepsRunner.create(analysisConfig.getJavaHome(), dotsDir);
    resolver = new ReflectionResolver(classPool);
    classesDir = new File(workDir, "reflection_classes");
    classesDir.mkdir();
  }

  public final boolean analyze() {
    // toResolve lives across all rounds and records every class name already handed to the
    // resolver, so a class is expanded at most once; classesToProcess holds only the classes found
    // in the current round.
    Map<String, JarClassEntry> toResolve = new HashMap<>();
    Map<String, JarClassEntry> classesToProcess = new HashMap<>();
    // Reset on each call, unlike reflectionEdges and reflectiveTargets.
    reflectiveClasses = new HashSet<>();
    boolean changed;
    do {
      changed = false;
      for (Map.Entry<String, DependencyGraph> entry : graphs.graphMap.entrySet()) {
        String k = entry.getKey();
        DependencyGraph v = entry.getValue();
        if (ReflectionUtils.isAnalyzableDot(k)) {
          if (ReflectionUtils.hasReflection(v)) {
            // The |= keeps the round marked as changed once any graph reports new classes, while
            // the remaining graphs are still scanned.
            changed |= expandReflection(toResolve, classesToProcess, k);
          }
        }
      }

      if (changed) {
        // Each round copies into its own numbered folder, reflection_classes_0, then
        // reflection_classes_1, so copies from earlier rounds are not overwritten.
        String classesDirName = "reflection_classes_" + runCount++;
        String sourceDir = FileNames.pathOf(new File(classesDir, classesDirName));
        ReflectionUtils.copyClassFiles(new HashSet<>(classesToProcess.values()), sourceDir);
        try {
          logger.log(String.format("Start running reflection jdeps for %d classes", classesToProcess.size()));
          jdepsRunner.run(sourceDir, classPath);
          graphs.loadDots(dotsDir, ReflectionUtils::isAnalyzableDot);
          // assignNames reads graphs.graphMap, so the dots written by jdeps are loaded first.
          assignNames(selectEntries(classesToProcess.keySet()));
          logger.log(String.format("Finished running reflection jdeps after %d classes", classesToProcess.size()));
        } catch (Exception e) {
          logger.log("Failed to run reflection jdeps and update dots: " + e.getMessage());
          failed = true;
        }
        // Cleared so the next round copies and runs jdeps only on classes found after this point.
        classesToProcess = new HashMap<>();
      }

    } while (changed);

    reflectionEdges.forEach(
        (k, v) -> {
          reflectiveTargets.putIfAbsent(k.getClassName(), new HashSet<>());
          reflectiveTargets
              .get(k.getClassName())
              .addAll(v.stream().map(JarClassEntry::getClassName).collect(Collectors.toList()));
        });

    // Runs once after the loop ends, so every collected edge is written in a single pass.
    extendDotGraphs();

    // clean up tmp dir
    logger.log(String.format("Deleting %s", classesDir));
    FileUtils.deleteQuietly(classesDir);

    return failed;
  }

  /**
   * Gives each selected entry the jar of the first graph, in graphMap order, that has a vertex
   * named exactly like its class. The dot key loses its .dot text and keeps its last path part, so
   * /w/dots/lib.jar.dot gives lib.jar; the first class path entry containing that text becomes
   * jarPath, otherwise the bare name. Matched entries leave the list so later graphs cannot
   * reassign them.
   */
  private void assignNames(List<JarClassEntry> selectEntries) {
    for (Map.Entry<String, DependencyGraph> e : graphs.graphMap.entrySet()) {
      DependencyGraph graph = e.getValue();
      Set<GraphVertex> vertices = graph.vertexSet();
      for (GraphVertex v : vertices) {
        JarClassEntry entry = null;
        for (JarClassEntry plugin : selectEntries) {
          if (v.name().equals(plugin.getClassName())) {
            String dotName = e.getKey();
            File file = new File(dotName.replace(".dot", ""));
            String name = file.getName();
            String jarPath = findDotEntry(name);
            if (jarPath != null) {
              plugin.jarPath = jarPath;
            } else {
              // fall back to the jar name taken from the dot file
              plugin.jarPath = name;
            }
            entry = plugin;
            break;
          }
        }
        if (entry != null) {
          selectEntries.remove(entry);
        }
      }
    }
  }

  /**
   * Substring match in class path order, so the first entry containing the name wins; null when
   * none does.
   */
  private String findDotEntry(String name) {
    for (String s : ClassPaths.entries(classPath)) {
      if (s.contains(name)) {
        return s;
      }
    }
    return null;
  }

  /**
   * Picks the targets among this round's classes whose jar path yields no graph, or whose graph
   * has no vertex named exactly like the class; these still need a jar taken from the new jdeps
   * output. Equal entries stored under several sources can appear more than once.
   */
  private List<JarClassEntry> selectEntries(Set<String> newClasses) {
    List<JarClassEntry> selected = new LinkedList<>();
    List<JarClassEntry> instances =
        reflectionEdges.values().stream()
            .flatMap(Collection::stream)
            .filter(df -> newClasses.contains(df.getClassName()))
            .collect(Collectors.toList());
    for (JarClassEntry df : instances) {
      DependencyGraph graph = null;
      String jarPath = df.jarPath;
      if (ReflectionUtils.isResolved(jarPath)) {
        graph = loadGraph(jarPath);
      }
      if (graph == null) {
        selected.add(df);
      } else {
        if (graph.vertexSet().stream().map(GraphVertex::name).noneMatch(v -> v.equals(df.getClassName()))) {
          selected.add(df);
        }
      }
    }
    return selected;
  }

  /**
   * @param toResolve Tmp var, remembers toResolve state
   * @param classesToProcess Tmp var, remembers classesToProcess state
   * @param dep key of the dot graph to analyze
   * @return boolean <code>true</code> if new classes were discovered
   */
  private boolean expandReflection(
      Map<String, JarClassEntry> toResolve,
      Map<String, JarClassEntry> classesToProcess,
      String dep) {
    DefaultDirectedGraph<GraphVertex, DefaultEdge> graph = null;
    try {
      graph = graphs.loadGraph(dep);
    } catch (Exception ignored) {
      // a failed load is reported below
    }
    if (graph == null) {
      logger.log("Failed to load graph for " + dep);
      failed = true;
      return false;
    }

    Set<GraphVertex> userMethods = new HashSet<>();
    Set<GraphVertex> methodsAccessingReflection = new HashSet<>();
    Set<GraphVertex> reflectionVerts = new HashSet<>();
    Map<GraphVertex, Set<GraphVertex>> successorMap = new HashMap<>();
    // Edges come in no fixed order, so each source is checked against both sets; it becomes a
    // reflection vertex whichever of its user-method or java.lang.reflect edges is seen first.
    for (DefaultEdge edge : graph.edgeSet()) {
      GraphVertex source;
      GraphVertex target;
      String targetName;
      source = graph.getEdgeSource(edge);
      target = graph.getEdgeTarget(edge);
      targetName = target.name();

      if (ReflectionUtils.isUserMethod(targetName)) {
        userMethods.add(source);
        successorMap.putIfAbsent(source, new HashSet<>());
        // Only user-method targets are kept as successors; reflection targets merely mark the
        // source.
        successorMap.get(source).add(target);
        if (methodsAccessingReflection.contains(source)) {
          reflectionVerts.add(source);
        }
      }
      if (ReflectionUtils.mentionsReflection(targetName)) {
        methodsAccessingReflection.add(source);
        if (userMethods.contains(source)) {
          reflectionVerts.add(source);
        }
      }
    }

    reflectiveClasses.addAll(
        reflectionVerts.stream().map(GraphVertex::name).collect(Collectors.toList()));
    // Targets of user-method edges leaving reflection vertices are the classes treated as reached
    // reflectively.
    Set<GraphVertex> reflectiveSuccessors =
        successorMap.entrySet().stream()
            .filter(e -> reflectionVerts.contains(e.getKey()))
            .map(Map.Entry::getValue)
            .flatMap(Collection::stream)
            .collect(Collectors.toSet());

    Set<JarClassEntry> entries = new HashSet<>();
    reflectiveSuccessors.forEach(
        v -> {
          String vertexName = v.name();
          String jarPath = GraphFactory.typeOf(vertexName);
          String fullyQualifiedClassName = GraphFactory.nameOf(vertexName).trim();
          // Class names already in toResolve are skipped, so each class reaches the resolver once.
          if (!toResolve.containsKey(fullyQualifiedClassName)) {
            // A type part with parentheses is unwrapped: for "x (lib.jar)" indexOf gives 2 and
            // substring(3, length - 1) drops the closing parenthesis, leaving lib.jar.
            if (jarPath.contains("(")) {
              jarPath = jarPath.substring(jarPath.indexOf("(") + 1, jarPath.length() - 1);
            }
            JarClassEntry sub = new JarClassEntry(jarPath, fullyQualifiedClassName);
            toResolve.put(fullyQualifiedClassName, sub);
            entries.add(sub);
          }
        });

    // Taken after the successors are added, so the return value reflects only classes the resolver
    // discovered.
    int toResolveSize = toResolve.size();
    Map<JarClassEntry, Set<JarClassEntry>> resolve = resolver.resolve(entries, classPath);
    HashSet<JarClassEntry> discovered = new HashSet<>();
    resolve.values().forEach(discovered::addAll);

    resolve.forEach(
        (k, v) -> {
          String jarName = k.jarPath;
          // Sources whose jar is null or "not found" get no edges and are only logged.
          if (ReflectionUtils.isResolved(jarName)) {
            reflectionEdges.putIfAbsent(k, new HashSet<>());
            reflectionEdges.get(k).addAll(v);
          } else {
            logger.log(
                "not analyzing super class "
                    + k.getClassName()
                    + " with missing jar.");
          }
        });

    // New discoveries are queued for the next jdeps round and marked as seen at once, which lets
    // the loop in analyze end.
    discovered.stream()
        .filter(s -> !toResolve.containsKey(s.getClassName()))
        .forEach(
            d -> {
              classesToProcess.put(d.getClassName(), d);
              toResolve.put(d.getClassName(), d);
            });
    return toResolve.size() != toResolveSize;
  }

  /**
   * Relies on the jar paths that assignNames set on the entries.
   */
  private void extendDotGraphs() {
    logger.log("Extending dot graphs");
    Set<DependencyGraph> touched = new HashSet<>();
    for (Map.Entry<JarClassEntry, Set<JarClassEntry>> e : reflectionEdges.entrySet()) {
      JarClassEntry sourceEntry = e.getKey();
      Set<JarClassEntry> targetEntries = e.getValue();
      String jarPath = sourceEntry.jarPath;
      DependencyGraph graph = loadGraph(jarPath);
      if (graph != null) {
        // The identity check skips graph objects already collected; all collected graphs are
        // written by the single save call at the end.
        if (touched.stream().noneMatch(current -> current == graph)) {
          touched.add(graph);
        }

        String sourceClassName = sourceEntry.getClassName();
        if (!graph.hasVertex(sourceClassName)) {
          graph.addNamedVertex(new GraphVertex(sourceClassName, graph));
        }

        GraphVertex fromVertex = graph.getVertex(sourceClassName);
        for (JarClassEntry target : targetEntries) {
          DependencyGraph g = fromVertex.graph;
          // Target vertices are named after the class plus its jar name in parentheses, e.g.
          // org.junit.Test (junit.jar) for an absolute /repo/junit.jar.
          GraphVertex targetVertex = new GraphVertex(target.getClassName() + " (" + target.getJarName() + ")", g);
          g.addNamedVertex(targetVertex);
          g.addEdge(fromVertex, targetVertex);
        }

      } else {
        logger.log("could not find dot graph for sourceEntry: " + sourceEntry.getClassName() + "jarPath: " + jarPath);
      }
    }
    graphs.save(touched);
  }

  private DependencyGraph loadGraph(String jarPath) {
    if (ReflectionUtils.fileExists(jarPath)) {
      if (jarPath.endsWith(".dot")) {
        return graphs.graphMap.get(jarPath);
      } else {
        String dotpath = graphs.dotDir + File.separator + new File(jarPath).getName() + ".dot";
        String actualDotPath = dotpath.replace("\\\\", "\\").replace("//", "/");
        return graphs.graphMap.get(actualDotPath);
      }
    } else {
      return graphs.findGraph(jarPath);
    }
  }
}
