package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReflectionDependencyAnalyzerTest {
    @TempDir
    Path dir;
    private String classPath;
    private File dots;

    @BeforeEach
    void buildJarsAndDots() throws Exception {
        jar("api", Map.of("api/Plugin", "package api; public interface Plugin { void run(); }"));
        jar("app", Map.of("app/Loader", "package app; import api.Plugin; import java.lang.reflect.Method;"
                + " public class Loader { public static void main(String[] a) throws Exception {"
                + " Plugin p = (Plugin) Class.forName(a[0]).getDeclaredConstructor().newInstance();"
                + " Method m = Plugin.class.getMethod(\"run\"); m.invoke(p); } }"));
        jar("impl", Map.of("impl/A", "package impl; public class A implements api.Plugin { public void run() { } }",
                "impl/B", "package impl; public class B implements api.Plugin { public void run() { } }"));
        classPath = Stream.of("api", "app", "impl").map(n -> dir.resolve(n + ".jar").toString())
                .collect(Collectors.joining(File.pathSeparator));
        dots = dir.resolve("dots").toFile();
        new CommandRunner(new String[]{System.getProperty("java.home") + "/bin/jdeps", "-verbose:class",
                "--dot-output", dots.getPath(), "-cp", classPath,
                dir.resolve("app.jar").toString(), dir.resolve("api.jar").toString(),
                dir.resolve("impl.jar").toString()}).run();
    }

    private void jar(String name, Map<String, String> sources) throws IOException {
        Path src = dir.resolve("src-" + name);
        Path classes = dir.resolve("classes-" + name);
        for (Map.Entry<String, String> source : sources.entrySet()) {
            Path file = src.resolve(source.getKey() + ".java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, source.getValue());
        }
        List<String> files;
        try (Stream<Path> walk = Files.walk(src)) {
            files = walk.filter(Files::isRegularFile).map(Path::toString).collect(Collectors.toList());
        }
        List<String> args = new java.util.ArrayList<>(List.of("-d", classes.toString(),
                "-cp", dir.resolve("classes-api").toString()));
        args.addAll(files);
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(dir.resolve(name + ".jar")));
             Stream<Path> walk = Files.walk(classes)) {
            for (Path file : walk.filter(Files::isRegularFile).collect(Collectors.toList())) {
                out.putNextEntry(new JarEntry(classes.relativize(file).toString()));
                out.write(Files.readAllBytes(file));
                out.closeEntry();
            }
        }
    }

    private ReflectionDependencyAnalyzer analyzer(File workDir, GraphFactory graphs) throws Exception {
        workDir.mkdirs();
        return new ReflectionDependencyAnalyzer(classPath, workDir, AnalysisUtils.buildCha(new AnalysisScope(classPath)),
                graphs, new AnalysisConfig());
    }

    @Test
    void reflectiveTargetsAreAddedToTheDotGraphs() throws Exception {
        ReflectionDependencyAnalyzer analyzer = analyzer(dir.resolve("work").toFile(), new GraphFactory(dots.getPath()));
        assertFalse(analyzer.analyze());
        assertEquals(Set.of("app.Loader"), analyzer.reflectiveClasses);
        assertEquals(Map.of("api.Plugin", Set.of("impl.A", "impl.B")), analyzer.reflectiveTargets);
        DependencyGraph api = GraphFactory.create(new File(dots, "api.jar.dot").getPath());
        assertTrue(api.containsEdge(api.getVertex("api.Plugin"), api.getVertex("impl.A (impl.jar)")));
        assertTrue(api.containsEdge(api.getVertex("api.Plugin"), api.getVertex("impl.B (impl.jar)")));
        // the copied classes were analysed once: the second pass found nothing new
        assertEquals(Set.of("reflection_classes_0.dot", "summary.dot"),
                Set.of(dir.resolve("work/reflection_dots").toFile().list()));
    }

    @Test
    void aFailedStepIsReportedNotThrown() throws Exception {
        // jdeps cannot write its dots where a file stands
        File work = dir.resolve("work").toFile();
        work.mkdirs();
        assertTrue(new File(work, "reflection_dots").createNewFile());
        assertTrue(analyzer(work, new GraphFactory(dots.getPath())).analyze());

        // a dot file that no longer loads
        GraphFactory graphs = new GraphFactory(dots.getPath());
        Files.writeString(dots.toPath().resolve("app.jar.dot"), "digraph {");
        assertTrue(analyzer(dir.resolve("work2").toFile(), graphs).analyze());
    }

    @Test
    void labelsSplitIntoClassAndArchive() {
        assertEquals("(lib/b.jar)", GraphFactory.typeOf("a.B (lib/b.jar)"));
        assertEquals("a.B", GraphFactory.nameOf("a.B (lib/b.jar)"));
        assertEquals("", GraphFactory.typeOf("a.B"));
        assertEquals("a.B", GraphFactory.nameOf("a.B"));
    }

    @Test
    void dotGraphsSurviveASaveAndLoad() throws Exception {
        GraphFactory graphs = new GraphFactory(dots.getPath());
        DependencyGraph app = graphs.findGraph("lib/app.jar");
        GraphVertex extra = new GraphVertex("x.Y (y.jar)", app);
        app.addNamedVertex(extra);
        app.addEdge(app.getVertex("app.Loader"), extra);
        graphs.save(Set.of(app));

        DependencyGraph again = new GraphFactory(dots.getPath()).findGraph("app.jar");
        assertEquals(app.vertexSet(), again.vertexSet());
        assertEquals(app.edgeSet().size(), again.edgeSet().size());
        assertTrue(again.containsEdge(again.getVertex("app.Loader"), again.getVertex("x.Y (y.jar)")));
    }
}
