package unnamed;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Python language support. Modules are resolved by a FileResolver relative to a fixed root, and
 * the built-in modules are the default library's files resolved through that same loader.
 * Arguments are bound by KeywordArgumentMatcher, whose target is a "WSCollection" node found in
 * those modules. Every symbol is accepted except an ExternalSymbol.
 */
public final class PythonLanguage extends Language {
    private final String moduleRoot;
    private FileResolver loader;

    public PythonLanguage(String moduleRoot, FileResolver loader) {
        this(moduleRoot, new AnalysisOptions(), loader);
    }

    public PythonLanguage(String moduleRoot, AnalysisOptions options, FileResolver loader) {
        super(options);
        this.moduleRoot = moduleRoot;
        this.loader = loader;
    }

    @Override
    public final ModuleSource findModule(String name) {
        return this.loader.resolve(name, this.moduleRoot);
    }

    @Override
    public final List<ArgumentBinding> bindArguments(FunctionNode signature,
                                                     CallNode call, List<Set<NamedNode>> argumentSets) {
        // getModules resolves every library file again on each call. Since the modules come from
        // an unordered set, the node taken is whichever match the stream sees first, and null if
        // none matches.
        NamedNode kwargsCollection = getModules().stream()
                .map((module) -> module.findNamedNode("WSCollection"))
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
        return (new KeywordArgumentMatcher(kwargsCollection))
                .bind(signature, call, argumentSets);
    }

    @Override
    protected final Set<ModuleSource> getModules() {
        // Each library file is looked up by absolute path through findModule, so all built-ins go
        // through the same loader as user modules.
        return LibraryIndex.defaultLibrary.getFiles().stream()
                .map(file -> findModule(file.getAbsolutePath()))
                .collect(Collectors.toSet());
    }

    @Override
    public final boolean accepts(NamedNode value) {
        if (value instanceof ExternalSymbol) {
            return false;
        }

        return true;
    }
}
