/*
 * Unit tests for AnalysisUtils covering several areas: pipeline assembly from phase settings,
 * callee context selection, context owners and successor lookup. They also cover element views,
 * dependency record accessors, vulnerability element replacement, bit and string helpers, name
 * lookup through parent scopes and stream reading. Pipelines are checked by flattening the nested
 * PhaseChain into a list of class names. One test compiles a class with the platform Java
 * compiler, and another runs an external command.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.whitesource.agent.api.model.AnalysisInputs;
import org.whitesource.agent.api.model.DependencyInfo;

import whitesource.via.api.vulnerability.mapping.AnalysisLibVulnerability;

class AnalysisUtilsTest {
    /**
     * Created anew for each test under JUnit's default per-method lifecycle, from an empty map.
     */
    private final ClassPool pool = new ClassPool(Map.of());
    private final PhaseEnvironment environment = new PhaseEnvironment() { };

    /**
     * The phases of a pipeline from the outside in, as simple class names.
     */
    private static List<String> flatten(Phase phase) {
        List<String> names = new ArrayList<>();
        // Recurses into first before next, so any nesting of chains flattens to the same
        // left-to-right order.
        if (phase instanceof PhaseChain) {
            names.addAll(flatten(((PhaseChain) phase).first));
            names.addAll(flatten(((PhaseChain) phase).next));
        } else {
            names.add(phase.getClass().getSimpleName());
        }
        return names;
    }

    private List<String> pipeline(int limit, boolean skipClassPool, boolean skipOuter) {
        AnalysisOptions options = new AnalysisOptions();
        options.phaseSettings.limit = limit;
        options.phaseSettings.skipClassPoolPhases = skipClassPool;
        options.phaseSettings.skipOuterPhases = skipOuter;
        return flatten(AnalysisUtils.buildPipeline(pool, options, environment));
    }

    @Test
    void pipelinesNestThePhasesTheSettingsKeep() {
        // LimitedPhase appears for limits 3 and 1 but not for 0 or -1, and each skip flag drops
        // its group of phases. CombinedPhase appears only when nothing is skipped, and
        // TerminalPhase is always last.
        assertEquals(List.of("CombinedPhase", "OuterPhase", "OuterFollowUpPhase", "ClassPoolLeadPhase",
                "ClassPoolScanPhase", "ClassPoolPhase", "LimitedPhase", "TerminalPhase"), pipeline(3, false, false));
        assertEquals(List.of("OuterPhase", "OuterFollowUpPhase", "TerminalPhase"), pipeline(0, true, false));
        assertEquals(List.of("ClassPoolLeadPhase", "ClassPoolScanPhase", "ClassPoolPhase", "TerminalPhase"),
                pipeline(-1, false, true));
        assertEquals(List.of("LimitedPhase", "TerminalPhase"), pipeline(1, true, true));
        // A null options object is rejected rather than defaulted.
        assertThrows(IllegalArgumentException.class, () -> AnalysisUtils.buildPipeline(pool, null, environment));
    }

    @Test
    void onlyContextSensitiveSyntheticCalleesGetASiteContext() {
        AnalysisUtils selector = new AnalysisUtils();
        Context callerContext = key -> null;
        CallGraphNode caller = new CallGraphNode(new MethodModel("run", "()V"), callerContext);
        CallSiteRef site = new CallSiteRef(new MethodModel("call", "()V"), 7);
        // Only the context-sensitive synthetic method gets a context; under CALL_SITE it holds
        // both the exact site and the caller's context object.
        Context context = selector.resolveCallee(caller, site, new SyntheticMethod("s", "()V", true), null);
        SiteContextItem item = (SiteContextItem) context.get(ContextKey.CALL_SITE);
        assertSame(site, item.site);
        assertSame(callerContext, item.callerContext);
        assertNull(selector.resolveCallee(caller, site, new SyntheticMethod("s", "()V", false), null));
        assertNull(selector.resolveCallee(caller, site, new MethodModel("m", "()V"), null));
        assertThrows(IllegalArgumentException.class, () -> selector.resolveCallee(caller, site, null, null));
        assertEquals(0, selector.resolveDefault(caller, site).size());
    }

    @Test
    void compiledMethodsGetNoContextAndOneSiteGivesEqualContexts(@TempDir Path dir) throws IOException {
        Path source = dir.resolve("L.java");
        Files.writeString(source, "public class L { Runnable r = () -> { }; }");
        // Needs a JDK, since getSystemJavaCompiler returns null without a compiler; 0 is the
        // compiler's success code.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(),
                source.toString()));
        // LL; is the descriptor form of class L.
        List<MethodModel> methods = AnalysisUtils.buildCha(new AnalysisScope(dir.toString())).findClass("LL;")
                .getMethods();
        // The lambda body compiles to a lambda$ method, so compiler-generated methods are in the
        // list too, and none of them gets a context.
        assertTrue(methods.stream().anyMatch(m -> m.name.startsWith("lambda$")), methods.toString());
        AnalysisUtils selector = new AnalysisUtils();
        CallGraphNode caller = new CallGraphNode(methods.get(0), key -> null);
        CallSiteRef site = new CallSiteRef(methods.get(0), 1);
        for (MethodModel method : methods) {
            assertNull(selector.resolveCallee(caller, site, method, null), method.toString());
        }
        SyntheticMethod synthetic = new SyntheticMethod("s", "()V", true);
        // Two calls with the same caller, site and method must give equal contexts with equal hash
        // codes, while offset 2 instead of 1 gives an unequal one.
        assertEquals(selector.resolveCallee(caller, site, synthetic, null),
                selector.resolveCallee(caller, site, synthetic, null));
        assertEquals(selector.resolveCallee(caller, site, synthetic, null).hashCode(),
                selector.resolveCallee(caller, site, synthetic, null).hashCode());
        assertNotEquals(selector.resolveCallee(caller, site, synthetic, null),
                selector.resolveCallee(caller, new CallSiteRef(methods.get(0), 2), synthetic, null));
    }

    @Test
    void theOwnerOfAContextIsItsReceiversClass() {
        ClassModel model = new ClassModel("a.B", "java.lang.Object", List.of(), "b.jar");
        // The receiver's InstanceKey, or a ClassContextItem under any key, names the owner. No
        // item gives null, and an unknown ContextItem type throws.
        assertSame(model, AnalysisUtils.ownerOf(key -> key == ContextKey.RECEIVER ? new InstanceKey(model) : null));
        assertSame(model, AnalysisUtils.ownerOf(key -> new ClassContextItem(model)));
        assertNull(AnalysisUtils.ownerOf(key -> null));
        assertThrows(UnreachableException.class, () -> AnalysisUtils.ownerOf(key -> new ContextItem() { }));
    }

    @Test
    void indexOfFindsASuccessorByIdentity() {
        Graph<Integer, String> graph = node -> List.of("a", "b", "c").iterator();
        // The literal "c" is interned, so it is the same object as the third successor and the
        // index is 2. new String("c") is equal but not identical, so nothing matches and
        // UnreachableException follows.
        assertEquals(2, AnalysisUtils.indexOf(graph, "x", "c"));
        assertThrows(UnreachableException.class, () -> AnalysisUtils.indexOf(graph, "x", new String("c")));
    }

    @Test
    void viewsMapEachElementAndTrackedViewsSeeThemAll() {
        List<Integer> tracked = new ArrayList<>();
        TrackedView<Integer> doubling = new TrackedView<>() {
            @Override
            public Integer view(Integer element) {
                return element * 2;
            }

            @Override
            public void track(Integer element) {
                tracked.add(element);
            }
        };
        ForwardView<Integer> halving = element -> element / 2;
        // Doubling 1, 2, 1 gives 2, 4, 2, which collapses to {2, 4}; track receives each viewed
        // value, repeat included.
        assertEquals(Set.of(2, 4), AnalysisUtils.toSet(AnalysisUtils.asView(doubling), List.of(1, 2, 1)));
        assertEquals(List.of(2, 4, 2), tracked);
        // Halving 1, 2, 3 by integer division gives 0, 1, 1. Comparing toArray against [0, 1] also
        // checks the set's iteration order.
        assertEquals(List.of(0, 1), List.of(AnalysisUtils.toSet(AnalysisUtils.asView(halving), List.of(1, 2, 3))
                .toArray()));
        ViewIterator<Integer> iterator = AnalysisUtils.iterate(AnalysisUtils.asTrackedView(doubling), List.of(5).iterator());
        assertEquals(10, iterator.next());
        // After the three values tracked earlier, the fourth entry is 10 from viewing 5, and the
        // one-element source is then exhausted.
        assertTrue(!iterator.hasNext() && tracked.get(3) == 10);
    }

    @Test
    void dependencyRecordsReadTheirAnalysisInputsFirst() {
        DependencyInfo plain = new DependencyInfo();
        plain.artifactId = "lib";
        // Without analysisInputs, the plain artifactId is used, the module map is empty and the
        // record counts as non-empty.
        assertEquals("lib", AnalysisUtils.artifactIdOf(plain));
        assertEquals(Map.of(), AnalysisUtils.modulePaths(plain));
        assertTrue(!AnalysisUtils.isEmptyDependency(plain));

        DependencyInfo analysed = new DependencyInfo();
        analysed.artifactId = "lib";
        analysed.analysisInputs = new AnalysisInputs();
        analysed.analysisInputs.euaArtifactId = "lib-eua";
        analysed.analysisInputs.emptyDependency = true;
        analysed.analysisInputs.modulesToPaths = Map.of("m", "/p");
        // Once analysisInputs is set, its artifact id, module map and empty flag take precedence.
        assertEquals("lib-eua", AnalysisUtils.artifactIdOf(analysed));
        assertEquals(Map.of("m", "/p"), AnalysisUtils.modulePaths(analysed));
        assertTrue(AnalysisUtils.isEmptyDependency(analysed));

        Function<String, DependencyInfo> record = version -> {
            DependencyInfo info = new DependencyInfo();
            info.groupId = "g";
            info.artifactId = "a";
            info.version = version;
            info.optional = true;
            return info;
        };
        // Equal field values hash equally, and changing only the version from 1 to 2 changes the
        // hash.
        assertEquals(AnalysisUtils.dependencyHash(record.apply("1")), AnalysisUtils.dependencyHash(record.apply("1")));
        assertNotEquals(AnalysisUtils.dependencyHash(record.apply("1")), AnalysisUtils.dependencyHash(record.apply("2")));
    }

    @Test
    void replacingAVulnerableElementSwapsItByName() {
        AnalysisLibVulnerability vulnerability = new AnalysisLibVulnerability("lib");
        // Two renames in a row leave a single element with start line -1; a null old name still
        // leaves the count at 1.
        AnalysisUtils.replaceVulnerableElement(vulnerability, "old", "new");
        AnalysisUtils.replaceVulnerableElement(vulnerability, "new", "newer");
        assertEquals(1, vulnerability.elements.size());
        assertEquals(-1, vulnerability.elements.get(0).getStartLine());
        AnalysisUtils.replaceVulnerableElement(vulnerability, null, "x");
        assertEquals(1, vulnerability.elements.size());
    }

    @Test
    void bitAndNumberHelpers() {
        // -1 has all 32 bits set; 0xF has only its low four.
        assertEquals(32, AnalysisUtils.bitCount(-1));
        assertEquals(4, AnalysisUtils.bitCount(0xF));
        assertEquals(12, AnalysisUtils.computeShift());
        // The first int fills the high 32 bits, so 1 << 32 | 2 is 0x100000002. With -1 as the
        // second int, the sign-extended low word sets all 64 bits and gives -1L, so the low int is
        // not masked.
        assertEquals(0x100000002L, AnalysisUtils.packInts(1, 2));
        assertEquals(-1L, AnalysisUtils.packInts(1, -1));
        // Spaces, tabs, carriage returns and line feeds are all removed.
        assertEquals("ab", AnalysisUtils.stripWhitespace(" a\tb\r\n"));
        assertThrows(IllegalArgumentException.class, () -> AnalysisUtils.softGet("not a reference"));
    }

    @Test
    void namesAreFoundInTheNearestOwner() {
        FunctionNode outer = new FunctionNode("outer", List.of());
        FunctionNode inner = new FunctionNode("inner", List.of());
        inner.setParent(outer);
        outer.addName("x");
        // inner has no x, so the search moves to its parent; once inner declares x, the nearer
        // scope wins.
        assertSame(outer, AnalysisUtils.findOwnerWithName(inner, "x"));
        inner.addName("x");
        assertSame(inner, AnalysisUtils.findOwnerWithName(inner, "x"));
        assertNull(AnalysisUtils.findOwnerWithName(inner, "y"));
        assertEquals(List.of(1, 2), AnalysisUtils.concatLists(List.of(1), List.of(2)));
    }

    @Test
    void streamsAreReadToTheirEnd() {
        // between its parts the stream reports nothing available
        InputStream in = new SequenceInputStream(new ByteArrayInputStream(new byte[]{1, 2}),
                new ByteArrayInputStream(new byte[]{3}));
        // All three bytes must come back, so reading cannot stop at the first point where nothing
        // is reported available.
        assertArrayEquals(new byte[]{1, 2, 3}, AnalysisUtils.readAll(in));
    }

    @Test
    void nodeVersionAsksNode() {
        // The second call only supplies the failure message, showing the actual output.
        assertTrue(AnalysisUtils.nodeVersion().startsWith("v"), AnalysisUtils.nodeVersion());
    }
}
