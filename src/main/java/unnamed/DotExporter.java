/*
 * Runs an external export script on a project directory and returns the path of the imports JSON
 * it writes. Results are kept per canonical path in a static LoadingCache. Its ImportsJsonLoader
 * calls back into the shared INSTANCE, so runExporter sets that instance's interpreter before the
 * lookup. A second lookup of the same path returns the cached path without running the script
 * again.
 */
package unnamed;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.LoadingCache;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

public final class DotExporter extends ExporterBase {

    private String pythonExecutable = "python";

    static final DotExporter INSTANCE = new DotExporter();

    private static final LoadingCache<String, String> importsCache = CacheBuilder
            .newBuilder()
            .build(new ImportsJsonLoader());

    DotExporter() {
        // chooseByOs picks the script for the current platform.
        super(AnalysisUtils.canonicalPath(AnalysisUtils.chooseByOs("python/export.bat",
                "python/export.sh")),
                s -> {
                });
    }

    private static String loadImports(String s) {
        try {
            return importsCache.get(AnalysisUtils.canonicalPath(s));
        } catch (ExecutionException e) {
            throw new RuntimeException("Couldn't create imports json file for dir " + s, e);
        }
    }

    static File createEmptyTempFile() {

        try {
            final File file = File.createTempFile("TypeAnalyzer", "empty.json");
            try (PrintWriter writer = new PrintWriter(file)) {
                writer.println("{}");
            } catch (IOException e) {
                throw new RuntimeException("Couldn't write to file", e);
            }
            return file;
        } catch (IOException e) {
            throw new RuntimeException("Couldn't create temp file", e);
        }
    }

    public static String runExporter(String pythonExecutable, String script) {
        INSTANCE.pythonExecutable = pythonExecutable;
        return loadImports(script);
    }

    public final String runDotExporter(String project, String data, String jsonFile, Consumer<String> accept) {
        final List<String> arguments = Arrays.asList("-d",
                project, "-e", data, "-s", jsonFile);
        final LinkedList<String> commandLine = new LinkedList<>(arguments);
        commandLine.add(0, pythonExecutable);
        try {
            // Picks the bare argument list for the platform paired with export.bat in the
            // constructor, and the list with the interpreter prepended for the other platform.
            final List<String> report = AnalysisUtils.chooseByOs(arguments, commandLine);
            accept.accept("Running dot exporter: " + report);
            execute(report);
        } catch (CommandFailedException e) {
            if (!suppressErrors) {
                throw e;
            }
        }
        // The path is derived from the parent of the data folder, not from the script's output,
        // and is returned even after a suppressed failure: for data /tmp/t/subdir it is
        // /tmp/t/data/imports.json.
        return new File(AnalysisUtils.canonicalPath(Paths.get(new File(data).getParent(), "data", "imports.json")
                .toFile().getAbsolutePath())).getAbsolutePath();
    }

    /**
     * When true, a failing export is ignored and runDotExporter still returns the computed path.
     */
    public static boolean suppressErrors = false;
}
