/*
 * Resolves JavaScript module specifiers to file paths with Closure Compiler's ModuleLoader. The
 * constructor walks every regular file under the root and compiles them all through
 * ClosureCompiler. It then keeps that compiler's module loader, and resolve asks the loader to
 * resolve a specifier relative to the given path.
 */
package unnamed;

import com.google.javascript.jscomp.deps.ModuleLoader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class ModuleLoaderResolver extends ModuleResolver {
    public ModuleLoaderResolver(Path root) {
        super(root);

        ClosureCompiler compiler = new ClosureCompiler();
        // The walk stream is closed by try-with-resources, since Files.walk holds open directory
        // handles.
        try (Stream<Path> files = Files.walk(root)) {
            compiler.compileFiles(files.filter(path -> Files.isRegularFile(path))
                    .collect(Collectors.toList()), root);
            moduleLoader = compiler.compiler.getModuleLoader();
        } catch (IOException e) {
            // The IOException is rethrown unchecked; the leading throw only satisfies the
            // compiler, as sneakyThrow never returns.
            throw sneakyThrow(e);
        }
    }

    private final ModuleLoader moduleLoader;

    @Override
    public final Path resolve(String file, Path root) {
        ModuleLoader.ModulePath module = moduleLoader.resolve(root.toString())
                .resolveJsModule(file, file, -1, -1);
        // Returns null when the loader cannot resolve the specifier.
        return module == null ? null : Paths.get(module.toString());
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
