package unnamed;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * JavaScript language support. Modules are found through a resolver factory, and arguments are
 * bound by the base ArgumentMatcher, so surplus and keyword arguments get no bindings. Symbols are
 * filtered by file, and there is no built-in module set.
 */
public final class JavaScriptLanguage extends Language {
    public JavaScriptLanguage(AnalysisOptions options, ResolverFactory resolverFactory,
                              Predicate<File> fileFilter) {
        super(options);
        // The default JavaScript factory is set first and replaced only when the caller passes a
        // non-null one.
        this.resolverFactory = ResolverFactory.forLanguage(LanguageType.JavaScript);
        this.fileFilter = fileFilter;
        if (resolverFactory != null) {
            this.resolverFactory = resolverFactory;
        }
    }

    private Predicate<File> fileFilter;
    private ResolverFactory resolverFactory;

    @Override
    public final ModuleSource findModule(String name) {
        return this.resolverFactory.resolve(name);
    }

    @Override
    public final List<ArgumentBinding> bindArguments(FunctionNode signature,
                                                     CallNode call, List<Set<NamedNode>> argumentSets) {
        return (new ArgumentMatcher())
                .bind(signature, call, argumentSets);
    }

    @Override
    public final boolean accepts(NamedNode node) {
        // Module sources are accepted even when the file filter would reject their file.
        if (node instanceof ModuleSource) {
            return true;
        }

        // A null filter accepts every symbol.
        return fileFilter == null
                || fileFilter.test(new File(node.getFileName()));
    }

    @Override
    protected final Set<ModuleSource> getModules() {
        return Collections.emptySet();
    }
}
