/*
 * A command-line entry point that dispatches on its first argument to one of three modes. The js
 * and py mode loads every file of the matching extension in a directory as a module, runs scope
 * analysis on them, then prints each node's callees and each module's code. The java mode builds a
 * class hierarchy from the class path and runs the reflection analyzer over the dot graphs. The
 * prune mode wraps one whole-file vulnerable element in a path filter and prints the pruned graph
 * as dot.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.google.common.collect.HashMultimap;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;

import org.whitesource.agent.api.model.VulnerableEntity;
import whitesource.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import whitesource.via.api.vulnerability.mapping.VulnerableElement;

/**
 * The README's example:
 * <pre>
 * js DIR | py DIR                  call graph and code of the directory's files
 * java CLASSPATH DOTDIR WORKDIR    reflection edges added to jdeps dot graphs
 * prune DOT SOURCE VULNERABLE      the DOT graph pruned to the paths from SOURCE to VULNERABLE
 * </pre>
 */
public final class Example {
    public static void main(String[] args) throws IOException {
        // args[0] must be present, and each mode then reads its own positional arguments as the
        // usage lists them.
        switch (args[0]) {
            case "js":
            case "py":
                callGraph(args[0].equals("js") ? LanguageType.JavaScript : LanguageType.Python, args[1]);
                break;
            case "java":
                // args[1], the class path, feeds both the analyzer and the scope its hierarchy is
                // built from; args[2] is the dot directory and args[3] the work directory.
                ReflectionDependencyAnalyzer analyzer = new ReflectionDependencyAnalyzer(args[1], new File(args[3]),
                        AnalysisUtils.buildCha(new AnalysisScope(args[1])), new GraphFactory(args[2]),
                        new AnalysisConfig());
                // analyze returns true when a step failed, not when it succeeded.
                boolean failed = analyzer.analyze();
                System.out.println("reflective classes: " + analyzer.reflectiveClasses);
                System.out.println("reflective targets: " + analyzer.reflectiveTargets);
                System.out.println(failed ? "a step failed" : "dot graphs saved in " + args[2]);
                break;
            case "prune":
                DependencyGraph graph = new DependencyGraph(DefaultEdge.class);
                Path vulnerable = Paths.get(args[3]);
                // A bare name such as vuln.js has no parent, so a fallback path is used;
                // lib/vuln.js gives lib.
                Path library = vulnerable.getParent() == null ? Paths.get("") : vulnerable.getParent();
                VulnerableElement wholeFile = new VulnerableElement(
                        new VulnerableEntity(vulnerable.getFileName().toString(), -1, -1));
                wholeFile.type = "global";
                HashMultimap<File, VulnerableElement> elements = HashMultimap.create();
                // Keyed by the bare file name, the same name the element was built from.
                elements.put(vulnerable.getFileName().toFile(), wholeFile);
                // The filter's only source is the file given in args[2], and the library path
                // found above names the vulnerability.
                new VulnerablePathFilter(0, new SourceConfig(Set.of(Paths.get(args[2]))), new ReachabilityChecker() {
                    // no scope graph: every edge is kept
                    @Override
                    public DefaultDirectedGraph<CodeElement, DefaultEdge> buildGraph(SourceScope scope) {
                        return null;
                    }

                    @Override
                    protected CodeElement startVertex() {
                        return null;
                    }
                }).prune(graph, new HashSet<>(), elements, new AnalysisLibVulnerability(library.toString()),
                        new ScanContext(args[1]));
                System.out.println(PathRefiner.toDot(graph));
                break;
            default:
                // An unknown mode is rejected rather than silently ignored.
                throw new IllegalArgumentException("unknown mode " + args[0]);
        }
    }

    private static void callGraph(LanguageType language, String dir) throws IOException {
        // Files.list is not recursive, so only files with this extension directly in dir are
        // loaded.
        String extension = language == LanguageType.JavaScript ? ".js" : ".py";
        ResolverFactory loader = ResolverFactory.forLanguage(language);
        loader.moduleLoader = Paths.get(dir);
        List<NamedNode> modules = new ArrayList<>();
        // try-with-resources closes the directory stream that Files.list opens.
        try (Stream<Path> files = Files.list(Paths.get(dir))) {
            // Sorting makes modules load and print in path order, whatever order the directory
            // lists them in.
            for (Path file : files.filter(f -> f.toString().endsWith(extension)).sorted().collect(Collectors.toList())) {
                String name = file.toAbsolutePath().toString();
                // Python modules go through the FileResolver overload that takes dir as root,
                // which parseFile later uses to pick the project directory to export.
                modules.add(language == LanguageType.Python
                        ? ((FileResolver) loader).resolve(name, dir) : loader.resolve(name));
            }
        }
        // Analysis messages go to standard error, and the state predicate always answers false.
        new ScopeAnalyzer(language, dir, new AnalysisOptions(), System.err::println, loader, state -> false, null)
                .analyze(modules);
        // Callees are printed for every module before any module's code.
        for (NamedNode module : modules) {
            printCallees(module);
        }
        for (NamedNode module : modules) {
            System.out.println(module.toCodeString());
        }
    }

    private static void printCallees(NamedNode node) {
        // Callee names are sorted so the output is stable between runs.
        Collection<String> callees = node.getCallSites().stream().map(NamedNode::getQualifiedName).sorted()
                .collect(Collectors.toList());
        System.out.println(node.getQualifiedName() + " calls " + callees);
        // Recurses into every sub node, so nested nodes are printed too, each parent before its
        // children.
        node.getSubNodes().forEach(Example::printCallees);
    }
}
