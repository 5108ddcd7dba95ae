/*
 * Builds five small jars in a temp directory by compiling inline Java sources, then runs the JDK's
 * jdeps over three of them to write per-jar dot graphs. It then checks that
 * ReflectionDependencyAnalyzer finds the classes that use reflection and adds edges from each
 * interface they cast to onto that interface's implementations. buildJarsAndDots runs before each
 * test, so classPath and dots are set before analyzer is called. The extra and more jars are on
 * the class path but are not jdeps inputs, so their classes can reach the graphs only through the
 * analyzer. The second test checks that failures come back as a true result from analyze rather
 * than as an exception.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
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
    /**
     * JUnit gives each test a fresh directory. All sources, classes, jars, dots and work folders
     * live under it, and the open-file check matches on its path.
     */
    @TempDir
    Path dir;
    /**
     * The five jar paths in the order api, app, impl, extra, more, joined with the platform path
     * separator. jdeps and the analyzer's scope both use this string.
     */
    private String classPath;
    /**
     * Where jdeps writes its dot files; the tests read api.jar.dot from it and overwrite
     * app.jar.dot.
     */
    private File dots;

    @BeforeEach
    void buildJarsAndDots() throws Exception {
        // api has to be built first because jar() compiles every other jar with classes-api on the
        // class path.
        jar("api", Map.of("api/Plugin", "package api; public interface Plugin { void run(); }",
                "api/Helper", "package api; public interface Helper { }"));
        // Loader names its plugin only through a runtime argument and calls run through
        // Method.invoke, so no implementation class appears in its code.
        jar("app", Map.of("app/Loader", "package app; import api.Plugin; import java.lang.reflect.Method;"
                + " public class Loader { public static void main(String[] a) throws Exception {"
                + " Plugin p = (Plugin) Class.forName(a[0]).getDeclaredConstructor().newInstance();"
                + " Method m = Plugin.class.getMethod(\"run\"); m.invoke(p); } }"));
        // Nothing in these sources refers to A or B directly; they are linked to Plugin only
        // through the interface.
        jar("impl", Map.of("impl/A", "package impl; public class A implements api.Plugin { public void run() { } }",
                "impl/B", "package impl; public class B implements api.Plugin { public void run() { } }"));
        // extra.Delta is only reached by reflection, and more.Gamma only by reflection in Delta
        jar("extra", Map.of("extra/Delta", "package extra; public class Delta implements api.Plugin { public void run() {"
                + " try { api.Helper h = (api.Helper) Class.forName(\"more.Gamma\").getDeclaredConstructor()"
                + ".newInstance(); } catch (Exception e) { } } }"));
        // Gamma's name appears only as the string in Delta's Class.forName call.
        jar("more", Map.of("more/Gamma", "package more; public class Gamma implements api.Helper { }"));
        classPath = Stream.of("api", "app", "impl", "extra", "more").map(n -> dir.resolve(n + ".jar").toString())
                .collect(Collectors.joining(File.pathSeparator));
        dots = dir.resolve("dots").toFile();
        // Only app, api and impl are given as inputs, and -verbose:class makes the edges class to
        // class.
        new CommandRunner(new String[]{System.getProperty("java.home") + "/bin/jdeps", "-verbose:class",
                "--dot-output", dots.getPath(), "-cp", classPath,
                dir.resolve("app.jar").toString(), dir.resolve("api.jar").toString(),
                dir.resolve("impl.jar").toString()}).run();
    }

    /**
     * Writes each source to src-name under its key plus ".java", compiles them all in one javac
     * run into classes-name, and packs every resulting file into name.jar. Entry names are
     * relative to the classes folder, so the key "api/Plugin" ends up as the entry
     * api/Plugin.class.
     */
    private void jar(String name, Map<String, String> sources) throws IOException {
        Path src = dir.resolve("src-" + name);
        Path classes = dir.resolve("classes-" + name);
        for (Map.Entry<String, String> source : sources.entrySet()) {
            Path file = src.resolve(source.getKey() + ".java");
            // Package folders such as src-api/api do not exist yet, and writeString does not
            // create them.
            Files.createDirectories(file.getParent());
            Files.writeString(file, source.getValue());
        }
        List<String> files;
        try (Stream<Path> walk = Files.walk(src)) {
            files = walk.filter(Files::isRegularFile).map(Path::toString).collect(Collectors.toList());
        }
        List<String> args = new ArrayList<>(List.of("-d", classes.toString(),
                "-cp", dir.resolve("classes-api").toString()));
        args.addAll(files);
        // With null streams javac uses the standard ones. An exit code of 0 means every source
        // compiled, so a typo in an inline source fails here rather than later in jdeps.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
        // try-with-resources finishes and closes the jar before jdeps reads it, and keeps the
        // test's own handles out of the open-file check.
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(dir.resolve(name + ".jar")));
             Stream<Path> walk = Files.walk(classes)) {
            for (Path file : walk.filter(Files::isRegularFile).collect(Collectors.toList())) {
                out.putNextEntry(new JarEntry(classes.relativize(file).toString()));
                out.write(Files.readAllBytes(file));
                out.closeEntry();
            }
        }
    }

    /**
     * The class hierarchy is built over the whole classPath, so the analyzer can resolve extra and
     * more even though jdeps never graphed them.
     */
    private ReflectionDependencyAnalyzer analyzer(File workDir, GraphFactory graphs) throws Exception {
        workDir.mkdirs();
        return new ReflectionDependencyAnalyzer(classPath, workDir, AnalysisUtils.buildCha(new AnalysisScope(classPath)),
                graphs, new AnalysisConfig());
    }

    /**
     * analyze returns false on success. Both Loader and Delta call Class.forName, and the targets
     * map each interface they cast to onto its implementations. Gamma appears only because Delta,
     * which was itself a reflective target, was analysed in turn.
     */
    @Test
    void reflectiveTargetsAreAddedToTheDotGraphs() throws Exception {
        ReflectionDependencyAnalyzer analyzer = analyzer(dir.resolve("work").toFile(), new GraphFactory(dots.getPath()));
        assertFalse(analyzer.analyze());
        assertEquals(Set.of("app.Loader", "extra.Delta"), analyzer.reflectiveClasses);
        assertEquals(Map.of("api.Plugin", Set.of("impl.A", "impl.B", "extra.Delta"), "api.Helper", Set.of("more.Gamma")),
                analyzer.reflectiveTargets);
        // Reloading api.jar.dot from disk proves the new edges were written to the file. Targets
        // carry their jar in parentheses, matching jdeps' own labels.
        DependencyGraph api = GraphFactory.create(new File(dots, "api.jar.dot").getPath());
        for (String[] edge : new String[][]{{"api.Plugin", "impl.A (impl.jar)"}, {"api.Plugin", "impl.B (impl.jar)"},
                {"api.Plugin", "extra.Delta (extra.jar)"}, {"api.Helper", "more.Gamma (more.jar)"}}) {
            assertTrue(api.containsEdge(api.getVertex(edge[0]), api.getVertex(edge[1])), String.join(" -> ", edge));
        }
        // each copied jar has a dot named after it; Gamma was copied in the second pass
        assertEquals(Set.of("impl.jar.dot", "extra.jar.dot", "more.jar.dot", "summary.dot"),
                Set.of(dir.resolve("work/reflection_dots").toFile().list()));
        // the jars that classes were copied from are closed again
        try (Stream<Path> open = Files.list(Path.of("/proc/self/fd"))) {
            // On Linux each entry in /proc/self/fd links to a file this process holds open. Any
            // link into the temp directory means a jar was left open.
            assertEquals(List.of(), open.map(ReflectionDependencyAnalyzerTest::readLink)
                    .filter(target -> target.startsWith(dir.toString())).collect(Collectors.toList()));
        }
    }

    /**
     * A descriptor can close between the listing and this read; its empty result fails the
     * caller's prefix filter and is skipped.
     */
    private static String readLink(Path fd) {
        try {
            return Files.readSymbolicLink(fd).toString();
        } catch (IOException e) {
            return "";
        }
    }

    @Test
    void aFailedStepIsReportedNotThrown() throws Exception {
        // jdeps cannot write its dots where a file stands
        File work = dir.resolve("work").toFile();
        work.mkdirs();
        // A plain file now stands at work/reflection_dots, which is the folder name the first test
        // expects the analyzer to create.
        assertTrue(new File(work, "reflection_dots").createNewFile());
        assertTrue(analyzer(work, new GraphFactory(dots.getPath())).analyze());

        // a dot file that no longer loads
        GraphFactory graphs = new GraphFactory(dots.getPath());
        Files.writeString(dots.toPath().resolve("app.jar.dot"), "digraph {");
        // A fresh work2 folder makes sure the failure comes from the broken app.jar.dot, an
        // unclosed digraph, and not from the file left in work.
        assertTrue(analyzer(dir.resolve("work2").toFile(), graphs).analyze());
    }
}
