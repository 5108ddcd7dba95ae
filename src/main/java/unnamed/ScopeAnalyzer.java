package unnamed;

import java.io.File;
import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Wires a Language built by Language.create to a CallGraphBuilder, which receives the logger and
 * solver-state filter. analyze hands the type info of the given modules to that solver together
 * with the language.
 */
public final class ScopeAnalyzer {

    private final Language language;

    private final GraphSolver analysis;

    public ScopeAnalyzer(
            LanguageType language,
            String root,
            AnalysisOptions options,
            Consumer<String> logger,
            ResolverFactory resolverFactory,
            Predicate<SolverState> filter,
            Predicate<File> fileFilter) {
        this.language = Language.create(language, root, options, resolverFactory, fileFilter);
        this.analysis = new CallGraphBuilder(logger, this.language, filter);
    }

    public final void analyze(Collection<NamedNode> modules) {
        // The type infos are collected into a set, so duplicates collapse before solving.
        analysis.solve(
                modules.stream().map(NamedNode::getTypeInfo).collect(Collectors.toSet()),
                language);
    }
}
