/*
 * Wraps a Closure compiler set up for Node-style module resolution at bundle level, with
 * diagnostics collected as strings in errors while the compiler's own error manager discards them.
 * getCfg builds a control flow graph for any AST node, getFunctionChildren lists the function
 * declarations directly under a script, and compileFiles reads files from disk and compiles them
 * with root as the only module root.
 */
package unnamed;

import com.google.javascript.jscomp.BlackHoleErrorManager;
import com.google.javascript.jscomp.CompilationLevel;
import com.google.javascript.jscomp.CompilerOptions;
import com.google.javascript.jscomp.ControlFlowAnalysis;
import com.google.javascript.jscomp.ControlFlowGraph;
import com.google.javascript.jscomp.Result;
import com.google.javascript.jscomp.SourceFile;
import com.google.javascript.jscomp.deps.ModuleLoader;
import com.google.javascript.rhino.Node;
import com.google.javascript.rhino.Token;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

public final class ClosureCompiler {
    public final com.google.javascript.jscomp.Compiler compiler;
    /**
     * Filled by the handler set in the constructor; nothing in this class clears it, so errors
     * pile up across parses on the same instance.
     */
    public Set<String> errors = new HashSet<>();

    public ClosureCompiler() {
        var compiler = new com.google.javascript.jscomp.Compiler();

        final CompilerOptions options = new CompilerOptions();
        options.setModuleResolutionMode(ModuleLoader.ResolutionMode.NODE);
        CompilationLevel.BUNDLE.setOptionsForCompilationLevel(options);
        options.setErrorHandler((level, error) -> errors.add(error.toString()));
        compiler.setErrorManager(new BlackHoleErrorManager());
        compiler.initOptions(options);

        this.compiler = compiler;
    }

    public final ControlFlowGraph<Node> getCfg(final Node node) {
        return ControlFlowAnalysis.getCfg(compiler, node);
    }

    /**
     * Returns an empty list for a node with no children, and moves into a leading MODULE_BODY as
     * in an ES module; only direct children are checked, so nested functions are not listed.
     */
    public static List<Node> getFunctionChildren(Node script) {
        var functions = new ArrayList<Node>();

        if (!script.hasChildren()) {
            return functions;
        }
        if (script.getFirstChild().getToken() == Token.MODULE_BODY) {
            script = script.getFirstChild();
        }
        for (var i = 0; i < script.getChildCount(); i += 1) {
            var child = script.getChildAtIndex(i);
            if (child.isFunction()) {
                functions.add(child);
            }
        }
        return functions;
    }

    public final Result compileFiles(List<Path> sourceFiles, Path root) {
        var closureSources = sourceFiles.stream()
                .map(x -> {
                    try {
                        var content = FileUtils.readFileToString(x.toFile(), StandardCharsets.UTF_8);
                        return SourceFile.fromCode(root.relativize(x).toString(), content);
                    }
                    catch (IOException e) {
                        // The IOException is wrapped because the stream lambda cannot throw
                        // checked exceptions.
                        throw new UncheckedIOException(e);
                    }
                })
                .collect(Collectors.toList());
        var options = compiler.getOptions();
        // The roots are set on the compiler's shared options, so they stay in place for later
        // calls.
        options.setModuleRoots(Collections.singletonList(root.toString()));
        return compiler.compile(Collections.emptyList(), closureSources, options);
    }
}
