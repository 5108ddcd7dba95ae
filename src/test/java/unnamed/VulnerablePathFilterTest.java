/*
 * Tests VulnerablePathFilter and PathRefiner, which cut a file-level dependency graph read from a
 * dot file down to the paths from the entry file to files that hold vulnerable elements. At each
 * step they ask a ReachabilityChecker whether the code in one scope reaches such an element. The
 * checkers here are fakes whose call graph is just main with an edge to each chosen leaf, so each
 * test decides exactly what is reachable. prune writes a dot with two branches from app.js, one
 * through lib/a.js to lib/vuln.js and one through lib/b.js to lib/safe.js. It runs the filter and
 * returns the graph it filled. files is the set of vulnerable files, and the tests expect it to
 * lose the files that are found unreachable.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.whitesource.agent.api.model.VulnerableEntity;

import whitesource.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import whitesource.via.api.vulnerability.mapping.VulnerableElement;

class VulnerablePathFilterTest {
    @TempDir
    Path dir;
    /**
     * The start vertex of every fake scope graph, so every reachability question begins here.
     */
    private final CodeElement main = new CodeElement(Paths.get("app.js"), ElementKind.Function, "main");

    /**
     * A checker whose scope graph leads from main to the given leaves; null leaves give no graph.
     */
    private ReachabilityChecker checker(CodeElement... leaves) {
        // Gives the same leaves whatever scope is asked about.
        return checker(scope -> leaves);
    }

    /**
     * A checker whose scope graph leads from main to the leaves of the scope.
     */
    private ReachabilityChecker checker(Function<SourceScope, CodeElement[]> leavesOf) {
        return new ReachabilityChecker() {
            @Override
            public DefaultDirectedGraph<CodeElement, DefaultEdge> buildGraph(SourceScope scope) {
                CodeElement[] leaves = leavesOf.apply(scope);
                if (leaves == null) return null;
                DefaultDirectedGraph<CodeElement, DefaultEdge> graph = new DefaultDirectedGraph<>(DefaultEdge.class);
                graph.addVertex(main);
                for (CodeElement leaf : leaves) {
                    graph.addVertex(leaf);
                    graph.addEdge(main, leaf);
                }
                return graph;
            }

            @Override
            protected CodeElement startVertex() {
                return main;
            }
        };
    }

    /**
     * Every element is named "bad", the name the fake leaves use. type is set after construction
     * because the constructor takes only the entity.
     */
    private static VulnerableElement element(String type, int start, int end) {
        VulnerableElement element = new VulnerableElement(new VulnerableEntity("bad", start, end));
        element.type = type;
        return element;
    }

    /**
     * extraEdges are added inside the digraph braces after the fixed edges. The vulnerability is
     * keyed by the bare name vuln.js with a "function" element starting at -1. By the line-zero
     * test, that matches any function leaf in that file, whatever its name.
     */
    private DependencyGraph prune(ReachabilityChecker checker, Set<File> files, String... extraEdges) throws IOException {
        String edges = "\"app.js\" -> \"lib/a.js\"; \"lib/a.js\" -> \"lib/vuln.js\"; \"app.js\" -> \"lib/b.js\";"
                + " \"lib/b.js\" -> \"lib/safe.js\";" + String.join("", extraEdges);
        Path dot = dir.resolve("deps.dot");
        Files.writeString(dot, "digraph G { " + edges + " }");
        Multimap<File, VulnerableElement> vulnerabilities = HashMultimap.create();
        vulnerabilities.put(new File("vuln.js"), element("function", -1, 3));
        // Starts empty; prune fills it from the dot file and then cuts it.
        DependencyGraph graph = new DependencyGraph(DefaultEdge.class);
        new VulnerablePathFilter(1, new SourceConfig(Set.of(Paths.get("app.js"))), checker)
                .prune(graph, files, vulnerabilities, new AnalysisLibVulnerability("lib"), new ScanContext(dot.toString()));
        return graph;
    }

    /**
     * Renders edges as "source -> target" names so whole graphs can be compared as string sets.
     */
    private static Set<String> edges(DependencyGraph graph) {
        return graph.edgeSet().stream()
                .map(e -> graph.getEdgeSource(e).name() + " -> " + graph.getEdgeTarget(e).name())
                .collect(Collectors.toSet());
    }

    @Test
    void pruningKeepsThePathsThatReachAHarmfulLeaf() throws IOException {
        // files holds absolute paths while the dot uses relative ones; the expected results show
        // they are matched anyway.
        File vuln = Paths.get("lib/vuln.js").toAbsolutePath().toFile();
        Set<File> files = new HashSet<>(Set.of(vuln));
        // The leaf reaches the vulnerable function, so the a branch stays whole, while b and
        // safe.js, which lead to nothing vulnerable, are cut.
        DependencyGraph graph = prune(checker(new CodeElement(Paths.get("lib/vuln.js"), ElementKind.Function, "bad")),
                files);
        assertEquals(Set.of("app.js", "lib/a.js", "lib/vuln.js"),
                graph.vertexSet().stream().map(GraphVertex::name).collect(Collectors.toSet()));
        assertEquals(Set.of("app.js -> lib/a.js", "lib/a.js -> lib/vuln.js"), edges(graph));
        assertEquals(Set.of(vuln), files);
        assertTrue(PathRefiner.toDot(graph).contains("\"app.js\" -> \"lib/a.js\""));

        files = new HashSet<>(Set.of(vuln));
        // With no leaves nothing is reached. The edge app.js -> lib/a.js goes, vuln.js leaves
        // files, but the lower edge lib/a.js -> lib/vuln.js survives.
        graph = prune(checker(), files);
        assertEquals(Set.of("lib/a.js -> lib/vuln.js"), edges(graph));
        assertEquals(Set.of(), files);
    }

    @Test
    void onlySuccessorsAreCheckedAndExpanded() throws IOException {
        // Two routes reach b, which leads to v1. d, reached only through c, leads to v2.
        Files.writeString(dir.resolve("deps.dot"), "digraph G { \"app.js\" -> \"lib/a.js\"; \"app.js\" -> \"lib/b.js\";"
                + " \"lib/a.js\" -> \"lib/b.js\"; \"lib/a.js\" -> \"lib/c.js\"; \"lib/c.js\" -> \"lib/b.js\";"
                + " \"lib/c.js\" -> \"lib/d.js\"; \"lib/d.js\" -> \"lib/v2.js\"; \"lib/b.js\" -> \"lib/v1.js\"; }");
        List<String> asked = new ArrayList<>();
        // c's code reaches only a harmless function of b; any other code reaches v1
        ReachabilityChecker checker = checker(scope -> {
            asked.add(scope.root.toString());
            return new CodeElement[]{scope.root.toString().equals("lib/c.js")
                    ? new CodeElement(Paths.get("lib/b.js"), ElementKind.Function, "harmless")
                    : new CodeElement(Paths.get("lib/v1.js"), ElementKind.Function, "bad")};
        });
        Multimap<File, VulnerableElement> vulnerabilities = HashMultimap.create();
        vulnerabilities.put(new File("v1.js"), element("global", 1, 2));
        vulnerabilities.put(new File("v2.js"), element("global", 1, 2));
        File v1 = Paths.get("lib/v1.js").toAbsolutePath().toFile();
        // Both v1 and v2 start out vulnerable; only v1 should remain.
        Set<File> files = new HashSet<>(Set.of(v1, Paths.get("lib/v2.js").toAbsolutePath().toFile()));
        DependencyGraph graph = new DependencyGraph(DefaultEdge.class);
        new VulnerablePathFilter(1, new SourceConfig(Set.of(Paths.get("app.js"))), checker).prune(graph, files,
                vulnerabilities, new AnalysisLibVulnerability("lib"), new ScanContext(dir.resolve("deps.dot").toString()));
        // Scopes are asked about in this order. c's answer reaches only the harmless function of
        // b, so the search never goes past c: d is never asked about, and v2 is never reached.
        assertEquals(List.of("app.js", "app.js", "lib/a.js", "lib/c.js"), asked);
        assertFalse(edges(graph).contains("lib/c.js -> lib/d.js"), edges(graph).toString());
        assertEquals(Set.of(v1), files);
    }

    @Test
    void aCheckerWithoutScopeGraphKeepsTheEdge() throws IOException {
        // A null scope graph gives no verdict, so both edges on the vulnerable branch are kept
        // exactly as when the leaf is reached.
        assertEquals(Set.of("app.js -> lib/a.js", "lib/a.js -> lib/vuln.js"),
                edges(prune(checker((CodeElement[]) null), new HashSet<>())));
    }

    @Test
    void aVertexThatIsNotAPathIsDropped() throws IOException {
        // The NUL character means this name cannot form a file path, so the vertex should not
        // survive.
        DependencyGraph graph = prune(checker(), new HashSet<>(), "\"app.js\" -> \"bad\0name\";",
                " \"bad\0name\" -> \"lib/vuln.js\";");
        assertFalse(graph.hasVertex("bad\0name"));
    }

    @Test
    void globalElementsMatchTheirWholeFileAndOthersOnlyFunctionsAtLineZero() {
        DependencyGraph graph = new DependencyGraph(DefaultEdge.class);
        graph.addNamedVertex(new GraphVertex("lib/vuln.js", graph));
        Path vuln = Paths.get("lib/vuln.js");
        SourceScope scope = new SourceScope(Set.of(vuln), Paths.get("app.js"));
        CodeElement variable = new CodeElement(vuln, ElementKind.Global, "x");
        CodeElement function = new CodeElement(vuln, ElementKind.Function, "f");

        Map<Path, Collection<VulnerableElement>> global = Map.of(vuln, List.of(element("global", 5, 6)));
        // A global element covers its whole file, so the global leaf x is matched even though its
        // name and line range differ from the element's.
        assertFalse(checker(variable).isPrunable(graph, scope, global));
        Map<Path, Collection<VulnerableElement>> lines = Map.of(vuln, List.of(element("function", 1, 3)));
        assertTrue(checker(function).isPrunable(graph, scope, lines));
        Map<Path, Collection<VulnerableElement>> atZero = Map.of(vuln, List.of(element("function", -1, 3)));
        // With start -1, a function leaf in the file is matched whatever its name, but a global
        // leaf is not.
        assertFalse(checker(function).isPrunable(graph, scope, atZero));
        assertTrue(checker(variable).isPrunable(graph, scope, atZero));
    }

    @Test
    void aBlockingPathStopsTheScanOfTheRemainingNeighbours() {
        DependencyGraph graph = new DependencyGraph(DefaultEdge.class);
        for (String name : List.of("app.js", "lib/vuln.js", "lib/z.js")) {
            graph.addNamedVertex(new GraphVertex(name, graph));
        }
        graph.addEdge(graph.getVertex("app.js"), graph.getVertex("lib/vuln.js"));
        graph.addEdge(graph.getVertex("app.js"), graph.getVertex("lib/z.js"));
        // Every file in the graph, passed alongside the entry file and the vulnerable files.
        Set<Path> all = Set.of(Paths.get("app.js"), Paths.get("lib/vuln.js"), Paths.get("lib/z.js"));
        PathRefiner.pruneReachable(graph, Set.of(Paths.get("app.js")), Set.of(Paths.get("lib/vuln.js")),
                Map.of(), all, checker());
        // vuln.js comes first among the neighbours, so z.js is never checked and keeps its edge
        assertTrue(graph.containsEdge(graph.getVertex("app.js"), graph.getVertex("lib/z.js")));

        // With no vulnerable files, no edge leads anywhere worth keeping, so both are removed.
        PathRefiner.pruneReachable(graph, Set.of(Paths.get("app.js")), Set.of(), Map.of(), all, checker());
        assertEquals(Set.of(), edges(graph));
    }
}
