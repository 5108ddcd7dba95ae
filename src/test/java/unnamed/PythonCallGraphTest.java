/*
 * End-to-end tests of the call graph for Python files, reusing callGraph from the JavaScript tests
 * with a FileResolver. They cover constructors, keyword, default and starred arguments, unpacking,
 * closures, lambdas, loops and package imports. Further tests run the exporter command against a
 * temporary directory, checking the JSON index it writes and how a failing run is reported.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PythonCallGraphTest {
    @TempDir
    Path dir;

    private void write(String name, String code) throws IOException {
        Files.writeString(dir.resolve(name), code);
    }

    private Map<String, Set<String>> analyse(String... files) {
        // A FileResolver makes callGraph pass dir as the root for each resolve.
        return JavaScriptCallGraphTest.callGraph(LanguageType.Python, dir, new FileResolver(), List.of(files));
    }

    @Test
    void callGraphOfAProjectWithClassesAndStarredArguments() throws IOException {
        write("util.py", "class Greeter:\n    def __init__(self):\n        self.n = 1\n\n"
                + "    def hello(self):\n        return self.n\n\n\n"
                + "def greet(g, name=None):\n    return g.hello()\n");
        write("main.py", "from util import Greeter, greet\nimport util\n\n\n"
                + "def run(*args, **kwargs):\n    g = Greeter()\n    return greet(g, *args, **kwargs)\n\n\n"
                + "run(1, name=2)\n");
        write("broken.py", "def oops(:\n    pass\n");
        // broken.py sits between the other two files, so a parse failure must not stop the modules
        // listed after it.
        Map<String, Set<String>> graph = analyse("main.py", "broken.py", "util.py");
        assertTrue(graph.get("main.py").contains("main.py:run"));
        // Constructing Greeter records a call to Greeter:__init__, and the greet call forwards the
        // starred and keyword arguments.
        assertEquals(Set.of("util.py:Greeter:__init__", "util.py:greet"), graph.get("main.py:run"));
        // g.hello resolves to Greeter's method because the Greeter instance built in run flows
        // into greet's parameter g.
        assertEquals(Set.of("util.py:Greeter:hello"), graph.get("util.py:greet"));
        // the file that does not parse is an empty module; the others are analysed
        assertEquals(Set.of(), graph.get("broken.py"));
    }

    @Test
    void withoutAFactoryTheOptionsAreKept() {
        AnalysisOptions options = new AnalysisOptions();
        // With null for the last two arguments, the created language holds the very options object
        // passed in.
        assertSame(options, Language.create(LanguageType.Python, dir.toString(), options, null, null).options);
    }

    @Test
    void keywordStarredAndDefaultArgumentsBindTheirParameters() throws IOException {
        write("args.py", "class A:\n    def ping(self):\n        return 1\n\n\n"
                + "class B:\n    def pong(self):\n        return 2\n\n\n"
                + "def by_keyword(x, y=None):\n    x.ping()\n    y.pong()\n\n\n"
                + "def by_default(z=A()):\n    z.ping()\n\n\n"
                + "def by_name(**options):\n    options.get('y')\n\n\n"
                + "def forward(*args, **kwargs):\n    by_keyword(*args, **kwargs)\n    by_name(**kwargs)\n\n\n"
                + "by_keyword(A(), y=B())\nby_default()\nforward(A(), y=B())\n");
        Map<String, Set<String>> graph = analyse("args.py");
        // x gets A positionally and y gets B by keyword, so both methods are reached.
        assertEquals(Set.of("args.py:A:ping", "args.py:B:pong"), graph.get("args.py:by_keyword"));
        // The default A() counts as a call made by by_default, so __init__ appears next to ping.
        assertEquals(Set.of("args.py:A:__init__", "args.py:A:ping"), graph.get("args.py:by_default"));
        // Passing *args and **kwargs on reaches both targets.
        assertEquals(Set.of("args.py:by_keyword", "args.py:by_name"), graph.get("args.py:forward"));
        // **options is a WSCollection container, so its methods are those of the library class
        assertTrue(graph.get("args.py:by_name").stream().anyMatch(c -> c.endsWith("WSCollection:get")),
                graph.get("args.py:by_name").toString());
    }

    @Test
    void flowGoesOnAfterAClassAndNestedFunctionsKeepTheirArgumentsAndClosures() throws IOException {
        write("m.py", "class A:\n    def ping(self):\n        return 1\n\n\n"
                + "def a():\n    pass\n\n\ndef b():\n    pass\n\n\nclass K:\n    pass\n\n\n"
                + "f = b\nfor i in range(2):\n    f()\n    f = a\n\n\n"
                + "def outer():\n    def inner(x):\n        return x.ping()\n    return inner(A())\n\n\n"
                + "def make():\n    obj = A()\n    def get():\n        return obj.ping()\n    return get\n\n\n"
                + "outer()\ng = make()\ng()\n");
        Map<String, Set<String>> graph = analyse("m.py");
        // f is b on the first pass and a on the second, so the module calls both; the class body
        // before them does not end the flow.
        assertTrue(graph.get("m.py").containsAll(Set.of("m.py:a", "m.py:b")), graph.get("m.py").toString());
        // inner gets x from its caller and get reads obj from make's scope, and both are of type
        // A.
        assertEquals(Set.of("m.py:A:ping"), graph.get("m.py:outer:inner"));
        assertEquals(Set.of("m.py:A:ping"), graph.get("m.py:make:get"));
    }

    @Test
    void unpackedContainersPassTheirItemsAndLambdasAreFunctions() throws IOException {
        write("u.py", "class A:\n    def ping(self):\n        return 1\n\n\n"
                + "def t_pos(x):\n    return x.ping()\n\n\ndef t_kw(y=None):\n    return y.ping()\n\n\n"
                + "def fwd(*args):\n    return t_pos(*args)\n\n\ndef fwdk(**kwargs):\n    return t_kw(**kwargs)\n\n\n"
                + "fwd(A())\nfwdk(y=A())\ncb = lambda: A()\ncb().ping()\n");
        Map<String, Set<String>> graph = analyse("u.py");
        // The single A passed through *args reaches t_pos's x, and the keyword y passed through
        // **kwargs reaches t_kw.
        assertEquals(Set.of("u.py:A:ping"), graph.get("u.py:t_pos"));
        assertEquals(Set.of("u.py:A:ping"), graph.get("u.py:t_kw"));
        assertTrue(graph.get("u.py").contains("u.py:A:ping"), graph.get("u.py").toString());
        // The lambda becomes a named node called _ws_export_1, whose body constructs A; ping is
        // then called on its result at module level.
        assertEquals(Set.of("u.py:A:__init__"), graph.get("u.py:_ws_export_1"));
    }

    @Test
    void packageImportsBindThePackageAndItsSubmodules() throws IOException {
        Files.createDirectories(dir.resolve("lib"));
        write("lib/__init__.py", "def top():\n    return 0\n");
        write("lib/mod.py", "def f():\n    return 1\n");
        write("main.py", "import lib.mod\nfrom lib import mod as m2\n\n\n"
                + "def use():\n    lib.mod.f()\n    lib.top()\n\n\ndef use2():\n    m2.f()\n\n\nuse()\nuse2()\n");
        Map<String, Set<String>> graph = analyse("main.py");
        // import lib.mod binds lib to the package's __init__ module and lib.mod to the submodule;
        // the alias m2 reaches the same submodule.
        assertEquals(Set.of("lib/__init__.py:top", "lib/mod.py:f"), graph.get("main.py:use"));
        assertEquals(Set.of("lib/mod.py:f"), graph.get("main.py:use2"));
    }

    @Test
    void exportWritesTheModulesAndTheirImports() throws IOException {
        write("util.py", "def f():\n    pass\n");
        write("main.py", "import util\nfrom os import path\n");
        write("broken.py", "def oops(:\n");
        // runExporter returns the path of the JSON index written by the python3 run.
        Path imports = Paths.get(DotExporter.runExporter("python3", dir.toString()));
        JsonObject index = JsonParser.parseString(Files.readString(imports)).getAsJsonObject();
        // main.py's imports are listed by module name in source order. The broken file lands under
        // errors with a message starting SyntaxError instead of failing the run.
        assertEquals("[\"util\",\"os\"]", index.getAsJsonObject("modules").getAsJsonObject("main.py")
                .get("imports").toString());
        assertTrue(index.getAsJsonObject("errors").get("broken.py").getAsString().startsWith("SyntaxError"));
        // Each parsed module also gets its own JSON file beside the index.
        assertTrue(Files.exists(imports.resolveSibling("util.py.json")));
    }

    @Test
    void aFailedExportRaisesUnlessErrorsAreSuppressed() throws IOException {
        File settings = dir.resolve("settings.json").toFile();
        Files.writeString(settings.toPath(), "not json");
        String data = dir.resolve("out").toString();
        // Settings that are not JSON make the command fail, and its standard error is kept on the
        // exception.
        CommandFailedException error = assertThrows(CommandFailedException.class,
                () -> DotExporter.INSTANCE.runDotExporter(dir.toString(), data, settings.getPath(), s -> { }));
        assertTrue(error.stderr.contains("JSONDecodeError"), error.stderr);
        // suppressErrors is static, so it is reset in finally to keep later tests failing
        // normally.
        DotExporter.suppressErrors = true;
        try {
            // With errors suppressed, the same call returns dir/data/imports.json, not a path
            // under the out directory passed in.
            assertEquals(dir.resolve("data").resolve("imports.json").toString(),
                    DotExporter.INSTANCE.runDotExporter(dir.toString(), data, settings.getPath(), s -> { }));
        } finally {
            DotExporter.suppressErrors = false;
        }
    }
}
