/*
 * Turns Python source files into module nodes by running an exporter over the file's project
 * directory and reading the JSON it writes. resolve with a root stores that root in shared state,
 * and parseFile later reads it. parseFile picks the project directory, takes the index path from
 * the exporter, logs any error recorded for the file, and deserialises the file's own JSON. A Gson
 * adapter factory picks the node class at read time from each object's type field.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import whitesource.analysis.utils.ViaLogger;

/**
 * Python modules: exports the project directory of a file with python/export.sh once, then reads
 * the file's JSON into nodes.
 */
public class FileResolver extends ResolverFactory {
    /**
     * One shared Gson whose factory handles every GraphNode type, including node fields nested
     * inside other nodes.
     */
    private static final Gson GSON = new GsonBuilder().registerTypeAdapterFactory(new NodeAdapterFactory()).create();
    private final String pythonExecutable = "python3";
    /**
     * Stays "." until resolve with a root replaces it; every later parseFile uses the last root
     * set.
     */
    private String root = ".";

    public FileResolver() {
    }

    public ModuleSource resolve(String name, String root) {
        this.root = root;
        Path path = Paths.get(name);
        // A relative name is joined to the root, so root src and a.py give src/a.py; an absolute
        // name passes through unchanged.
        return resolve(path.isAbsolute() ? name : Paths.get(root, name).toString());
    }

    @Override
    public ModuleSource parseFile(Path path) {
        Path rootDir = Paths.get(AnalysisUtils.canonicalPath(root));
        Path file = Paths.get(AnalysisUtils.canonicalPath(path.toString()));
        // A file under the root uses the root as its project; any other file uses its own folder,
        // so /q/x.py with root /p exports /q.
        Path projectDir = file.startsWith(rootDir) ? rootDir : file.getParent();
        // The string the exporter call returns is taken as the path of the JSON index.
        Path imports = Paths.get(DotExporter.runExporter(pythonExecutable, projectDir.toString()));
        // The path relative to the project, such as pkg/a.py, is the key for the file's error
        // entry and the name of its JSON.
        String relative = projectDir.relativize(file).toString();
        try {
            JsonObject index = JsonParser.parseString(Files.readString(imports)).getAsJsonObject();
            // A recorded error only logs a warning, and the file's JSON is still read afterwards.
            JsonElement error = index.getAsJsonObject("errors").get(relative);
            if (error != null) {
                ViaLogger.getInstance().warn("Not analyzing the body of " + file + ": " + error.getAsString());
            }
            // The module JSON sits beside the index, named after the relative path plus .json, so
            // pkg/a.py is read from pkg/a.py.json next to the index.
            try (Reader reader = Files.newBufferedReader(imports.resolveSibling(relative + ".json"),
                    StandardCharsets.UTF_8)) {
                return GSON.fromJson(reader, ModuleSource.class);
            }
        } catch (IOException e) {
            // A missing or unreadable index or module file becomes an unchecked exception that
            // names the file.
            throw new IllegalStateException("No exported module for " + file, e);
        }
    }

    /**
     * A module that can't be read is logged and skipped.
     */
    @Override
    public boolean onException(Exception e) {
        // Logs only the exception's message, not its stack trace.
        ViaLogger.getInstance().warn("Skipping module: " + e.getMessage());
        return true;
    }

    @Override
    public void visitModule(NamedNode module) {
    }

    /**
     * Nodes are JSON objects whose "type" names their class in this package.
     */
    private static final class NodeAdapterFactory implements TypeAdapterFactory {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Returning null leaves every non-node type to Gson's other adapters.
            if (!GraphNode.class.isAssignableFrom(type.getRawType())) {
                return null;
            }
            // Kept so that getDelegateAdapter skips this factory and returns the adapter behind
            // it, not this one again.
            TypeAdapterFactory self = this;
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) {
                    throw new UnsupportedOperationException("nodes are only read");
                }

                @Override
                @SuppressWarnings("unchecked")
                public T read(JsonReader in) throws IOException {
                    // The input is parsed into a tree first so type can be read before the class
                    // is chosen.
                    JsonElement element = JsonParser.parseReader(in);
                    if (element.isJsonNull()) {
                        return null;
                    }
                    // The type value is joined to GraphNode's package, so type ClassNode selects
                    // unnamed.ClassNode; an object with no type field fails here.
                    String kind = element.getAsJsonObject().get("type").getAsString();
                    try {
                        Class<?> nodeClass = Class.forName(GraphNode.class.getPackageName() + "." + kind);
                        // The delegate for the concrete class reads its fields, and any nested
                        // node fields come back through this factory.
                        return (T) gson.getDelegateAdapter(self, TypeToken.get(nodeClass)).fromJsonTree(element);
                    } catch (ClassNotFoundException e) {
                        // A type that names no class in the package becomes an IOException, so it
                        // surfaces as a read failure.
                        throw new IOException("Unknown node type " + kind, e);
                    }
                }
            };
        }
    }
}
