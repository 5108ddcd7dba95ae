/*
 * End-to-end tests of call graph construction for JavaScript sources written to a temporary
 * directory. callGraph, which the Python tests also use, resolves every file first and hands all
 * modules to one ScopeAnalyzer run. It then flattens each module's tree of named nodes into a map
 * from short qualified name to sorted callee names. Most tests run several file orders to show
 * that results do not depend on which module is resolved first.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JavaScriptCallGraphTest {
    @TempDir
    Path dir;

    /**
     * Parses and analyses the files in the order given; maps each named node's qualified name,
     * less the directory, to the names of what it calls.
     */
    static Map<String, Set<String>> callGraph(LanguageType language, Path dir, ResolverFactory loader,
                                              List<String> names) {
        List<NamedNode> modules = new ArrayList<>();
        for (String name : names) {
            String file = dir.resolve(name).toString();
            // Only a FileResolver also receives the directory as a second argument.
            modules.add(loader instanceof FileResolver
                    ? ((FileResolver) loader).resolve(file, dir.toString()) : loader.resolve(file));
        }
        // All modules are analysed in one call after every file is resolved; the lambdas passed in
        // do nothing or always answer false.
        new ScopeAnalyzer(language, dir.toString(), new AnalysisOptions(), s -> { }, loader, s -> false, null)
                .analyze(modules);
        Map<String, Set<String>> graph = new HashMap<>();
        modules.forEach(m -> collect(m, dir.toString() + "/", graph));
        return graph;
    }

    private static void collect(NamedNode node, String prefix, Map<String, Set<String>> graph) {
        Set<String> callees = new TreeSet<>();
        // replace drops every occurrence of dir plus slash, not just a leading one. A TreeSet
        // keeps callee names sorted and unique.
        node.getCallSites().forEach(c -> callees.add(c.getQualifiedName().replace(prefix, "")));
        // A node with no call sites still gets an entry, mapped to an empty set.
        graph.put(node.getQualifiedName().replace(prefix, ""), callees);
        node.getSubNodes().forEach(s -> collect(s, prefix, graph));
    }

    private void write(String name, String code) throws IOException {
        Files.writeString(dir.resolve(name), code);
    }

    @Test
    void callGraphOfTwoFilesInEitherOrder() throws IOException {
        write("a.js", "import {helper} from './b'; function main(x) { var y = helper(x); return y; } main(a);");
        write("b.js", "export function helper(v) { return inner(v); } function inner(w) { return w; }");
        for (List<String> order : List.of(List.of("a.js", "b.js"), List.of("b.js", "a.js"))) {
            Map<String, Set<String>> graph = callGraph(LanguageType.JavaScript, dir, new TranspilingLoader(), order);
            // Both orders must give the same edges: the module calls main, main calls the imported
            // helper, and helper calls inner.
            assertTrue(graph.get("a.js").contains("a.js:main"), order.toString());
            assertEquals(Set.of("b.js:helper"), graph.get("a.js:main"), order.toString());
            assertEquals(Set.of("b.js:inner"), graph.get("b.js:helper"), order.toString());
        }
    }

    @Test
    void aModuleKeepsItsImportsInFunctionsThatAnotherModuleCalls() throws IOException {
        write("a.js", "import {helper} from './b'; helper(1);");
        write("b.js", "import {deep} from './c'; export function helper(v) { return inner(v); }"
                + " function inner(w) { return deep(w); }");
        write("c.js", "export function deep(q) { return q; }");
        for (List<String> order : List.of(List.of("a.js", "b.js", "c.js"), List.of("c.js", "b.js", "a.js"))) {
            // inner's call to deep depends on b.js's own import of c.js, which must hold whether
            // c.js is resolved before or after the modules that use it.
            assertEquals(Set.of("c.js:deep"), callGraph(LanguageType.JavaScript, dir, new TranspilingLoader(), order)
                    .get("b.js:inner"), order.toString());
        }
    }

    @Test
    void nestedCallsAreHoistedIntoTemporaries() throws IOException {
        write("n.js", "function m(x) { return g(h(x)); } function g(a) { return a; } function h(b) { return b; }"
                + " m(1);");
        TranspilingLoader loader = new TranspilingLoader();
        String code = loader.resolve(dir.resolve("n.js").toString()).toCodeString();
        // Calls nested in arguments are lifted innermost first: h(x) takes _ws_tmp_1, the outer g
        // takes _ws_tmp_2, and the return then uses _ws_tmp_2.
        assertTrue(code.contains("_ws_tmp_1 = h(x)"), code);
        assertTrue(code.contains("_ws_tmp_2 = g(_ws_tmp_1)"), code);
        assertTrue(code.contains("return _ws_tmp_2"), code);
        // a call inside a template literal is hoisted too, and the string names its temporary
        write("t.js", "function g(v) { return v; } function t(x) { var s = `a${g(x)}`; return s; } t(1);");
        // The same loader numbers t.js's temporary from 1 again, so the counter is kept per file.
        code = loader.resolve(dir.resolve("t.js").toString()).toCodeString();
        assertTrue(code.contains("_ws_tmp_1 = g(x)") && code.contains("s = \"\"a\"_ws_tmp_1\"\""), code);
        // the hoisted inner call is analysed like any other
        assertEquals(Set.of("n.js:g", "n.js:h"), callGraph(LanguageType.JavaScript, dir, loader, List.of("n.js"))
                .get("n.js:m"));
    }

    @Test
    void argumentsFlowIntoParametersAndLiteralsAreTheirOwnType() throws IOException {
        write("p.js", "function one() { return 1; } function two() { return 2; }"
                + " function apply(f, g) { return f(); } apply(one, two); apply(\"x\", 3);");
        Map<String, Set<String>> graph = callGraph(LanguageType.JavaScript, dir, new TranspilingLoader(),
                List.of("p.js"));
        // Only one, passed as f, is called. two reaches the unused parameter g, and the string "x"
        // in the second call adds no callee.
        assertEquals(Set.of("p.js:one"), graph.get("p.js:apply"));
    }

    @Test
    void recursiveCallsReachAFixpoint() throws IOException {
        write("r.js", "function even(n) { return odd(n); } function odd(m) { return even(m); }"
                + " function self(k) { return self(k); } even(1); self(2);");
        Map<String, Set<String>> graph = callGraph(LanguageType.JavaScript, dir, new TranspilingLoader(),
                List.of("r.js"));
        // even and odd call each other and self calls itself, yet the solver stops with exactly
        // one callee each.
        assertEquals(Set.of("r.js:odd"), graph.get("r.js:even"));
        assertEquals(Set.of("r.js:even"), graph.get("r.js:odd"));
        assertEquals(Set.of("r.js:self"), graph.get("r.js:self"));
    }

    @Test
    void aFileThatDoesNotParseFailsNamingItWhileABrokenImportIsSkipped() throws IOException {
        write("bad.js", "export function g( {");
        write("conv.js", "export function ok() { return null; }");
        write("c.js", "export function good() { return 1; }");
        write("main.js", "import {g} from './bad'; import {h} from 'nowhere'; import {ok} from './conv';"
                + " import {good} from './c'; function f() { return good(); } f();");
        // The parse error message names the failing file.
        assertTrue(assertThrows(TranspilerException.class,
                () -> new TranspilingLoader().resolve(dir.resolve("bad.js").toString())).getMessage().contains("bad.js"));
        // conv.js fails to resolve with UnsupportedOperationException rather than a parse error.
        assertThrows(UnsupportedOperationException.class,
                () -> new TranspilingLoader().resolve(dir.resolve("conv.js").toString()));
        Map<String, Set<String>> graph = callGraph(LanguageType.JavaScript, dir, new TranspilingLoader(),
                List.of("main.js"));
        // Imports of bad.js, the absent nowhere package and conv.js are dropped without failing
        // the run. The import of c.js shows up as a call from main.js to the c.js module.
        assertEquals(Set.of("main.js:f", "c.js"), graph.get("main.js"));
        assertEquals(Set.of("c.js:good"), graph.get("main.js:f"));
    }

    @Test
    void objectLiteralEntriesAreCalledThroughTheirKeys() throws IOException {
        write("o.js", "function k1(a) { return a; } function k2(a) { return a; } var o = {k: k1, j: k2};"
                + " function m() { return o.k(1); } function n() { return o.j(2); } m(); n();");
        Map<String, Set<String>> graph = callGraph(LanguageType.JavaScript, dir, new TranspilingLoader(),
                List.of("o.js"));
        // Each property call reaches only the function stored under its key.
        assertEquals(Set.of("o.js:k1"), graph.get("o.js:m"));
        assertEquals(Set.of("o.js:k2"), graph.get("o.js:n"));
    }

    @Test
    void packageImportsResolveThroughTheModuleLoader() throws IOException {
        Files.createDirectories(dir.resolve("node_modules/pkg"));
        write("node_modules/pkg/index.js", "export function pkgFn() { return 1; }");
        write("a.js", "import {pkgFn} from 'pkg'; import {m} from './missing'; function go() { return pkgFn(); } go();");
        TranspilingLoader loader = new TranspilingLoader();
        loader.moduleLoader = dir;
        assertEquals(Set.of("node_modules/pkg/index.js:pkgFn"),
                callGraph(LanguageType.JavaScript, dir, loader, List.of("a.js")).get("a.js:go"));
    }
}
