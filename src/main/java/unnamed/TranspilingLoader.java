/*
 * Parses a source file in three steps: Babel transpiles it with a React setup for Node.js, the
 * Closure compiler parses the output, and AstConverter turns the AST into a module tree. Any error
 * the compiler has collected aborts the parse with ClosureParseFailure. The resulting tree is
 * marked to skip the CFG phase, getChildren exposes a named node's flat nodes and sub-nodes
 * together, and onException returns false for every exception.
 */
package unnamed;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.javascript.jscomp.SourceFile;
import com.google.javascript.rhino.Node;
import com.whitesource.transpiler.Transpiler;
import com.whitesource.transpiler.babel.BabelConfiguration;
import com.whitesource.transpiler.babel.NodeJsBabelTranspiler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.function.Consumer;

public final class TranspilingLoader extends ResolverFactory {
    /**
     * One compiler serves every parse made by this loader, so its errors set carries over from
     * file to file.
     */
    private final ClosureCompiler compiler;
    private static String syntheticPrefix = "SYNTHETIC ";
    private final Transpiler transpiler;
    private Consumer<String> errorListener;

    public TranspilingLoader() {
        this(new NodeJsBabelTranspiler());
    }

    private TranspilingLoader(Transpiler transpiler) {
        this.transpiler = transpiler;
        compiler = new ClosureCompiler();
    }

    /**
     * Ignores its argument and builds the default loader.
     */
    public TranspilingLoader(byte b) {
        this();
    }

    @Override
    public final boolean onException(Exception e) {
        return false;
    }

    @Override
    public final void visitModule(NamedNode module) {

    }

    @Override
    public final ModuleSource parseFile(Path sourcePath) {
        var transpilationResult = transpileFile(sourcePath);
        File file = transpilationResult.getTranspiledFile().toFile();
        // The transpiled file is what gets parsed, while sourcePath is still what the converter
        // resolves relative imports against.
        Node parseResult = compiler.compiler.parse(SourceFile.fromFile(file.getAbsolutePath()));
        if (!compiler.errors.isEmpty()) {
            throw new ClosureParseFailure(compiler.errors);
        }

        var converter = new AstConverter(compiler, sourcePath);
        if (moduleLoader != null) {
            // The converter gets a fallback resolver only when this factory has a module loader.
            converter.moduleLoader = new ModuleLoaderResolver(moduleLoader);
        }

        var astResult = (ModuleSource) converter.convert(parseResult);
        // mark the parsed nodes so that the CFG phase is skipped for them
        markAll(Lists.newArrayList(astResult));
        return astResult;
    }

    /**
     * Recurses through the sub-nodes, so nested functions are marked as well.
     */
    private void markAll(Collection<NamedNode> nodes) {
        for (var n : nodes) {
            n.skipCfg = true;
            markAll(n.getSubNodes());
        }
    }

    @Override
    public final Collection<GraphNode> getChildren(GraphNode node) {
        if (node instanceof NamedNode) {
            var named = (NamedNode) node;
            // A union of two sets, so a node found in both lists appears only once.
            return Sets.union(
                    new HashSet<>(named.getFlatNodes()),
                    new HashSet<>(named.getSubNodes())
            );
        }
        else {
            return node.getChildren();
        }
    }

    private Transpiler.Result transpileFile(Path sourceFile) {
        try {
            return transpiler.transpile(sourceFile, BabelConfiguration.REACT_CONF_FOR_NODEJS_BABEL);
        }
        catch (IOException e) {
            // Wraps the IOException, with the file path, in an unchecked exception.
            throw new RuntimeException("Failed transpiling " + sourceFile, e);
        }
    }
}
