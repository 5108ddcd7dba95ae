package unnamed;

import com.google.common.collect.Sets;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Abstraction for source code language.
 */
public abstract class Language {
    public final AnalysisOptions options;
    private TypeAnalysisFactory builder;

    private static String superKeyword = "super";

    public Language(AnalysisOptions options) {
        this.options = options;
        this.builder = new TypeAnalysisFactory();
    }

    /**
     * For Python, a supplied factory must be a FileResolver or the cast throws. Null options fall
     * back to PythonLanguage's default AnalysisOptions. JavaScript gets the options as given, and
     * any other language throws.
     */
    public static synchronized Language create(
            LanguageType lang,
            String root,
            AnalysisOptions options,
            ResolverFactory factory,
            Predicate<File> fileFilter) {
        switch (lang) {
            case Python:
                if (factory != null) {
                    FileResolver loader = (FileResolver) factory;
                    if (options == null) {
                        return (new PythonLanguage(root, loader));
                    }

                    return (new PythonLanguage(root, options, loader));
                }

                return (new PythonLanguage(root, options == null ? new AnalysisOptions() : options,
                        (FileResolver) ResolverFactory.forLanguage(LanguageType.Python)));
            case JavaScript:
                return (new JavaScriptLanguage(options, factory, fileFilter));
            default:
                throw new UnsupportedOperationException("Unsupported language " + lang);
        }
    }

    /**
     * Creates a new value object that represents the solver state and that
     * corresponds to this type of analysis.
     *
     * @return the created value object.
     */
    public TypeAnalysisState createValue() {
        return new TypeAnalysisState();
    }

    /**
     * Create a new transfer function for the node using the modules of this
     * language.
     *
     * @param node     node to analyze.
     * @param resolver resolver for expression types.
     * @return created transfer function.
     */
    public final TransferFunction analyze(
            GraphNode node,
            ExpressionTypeResolver resolver) {
        return TypeAnalysisFactory.createAnalysis(
                node, getModules(), this, resolver);
    }

    /**
     * Matches the arguments from a call to variables in a function signature.
     * Resulting bindings can be added to the call graph.
     *
     * @param signature     signature of function under analysis.
     * @param call          call to the signature.
     * @param argumentSets  symbols passed to the function. Symbols are matched
     *                      to function arguments in order.
     * @return list of bindings that bind passed arguments to named variables.
     */
    public abstract List<ArgumentBinding> bindArguments(
            FunctionNode signature,
            CallNode call,
            List<Set<NamedNode>> argumentSets);

    /**
     * Determines whether the analysis is allowed to work with the given symbol.
     *
     * @param value symbol to check.
     * @return true if the symbols is in scope of the current analysis.
     */
    public abstract boolean accepts(NamedNode value);

    protected abstract Set<ModuleSource> getModules();

    public abstract ModuleSource findModule(String moduleName);

    /**
     * Values that are not a TypeAnalysisState are returned unchanged. Otherwise a copy is made,
     * and its reachable scopes are grown from the node and its linked symbols until nothing new is
     * found. All other scopes are then dropped.
     */
    public static Value expandClosure(NamedNode node, Value ref) {
        if (!(ref instanceof TypeAnalysisState)) {
            return ref;
        }

        TypeAnalysisState store = (TypeAnalysisState) ref.copy();
        Set<NamedNode> frontier = Sets.newHashSet(node);
        frontier.addAll(node.getAncestors(node));
        Set<NamedNode> done = new HashSet<>(frontier);
        boolean changed = true;
        while (changed) {
            // Each round replaces the frontier with the types of the current scopes. It then adds
            // the base classes of classes and the items collected from the frontier.
            frontier = store.getAllTypesForScopes(frontier);
            frontier.addAll(
                    frontier.stream()
                            .filter(n -> n instanceof ClassNode)
                            .map(n -> ((ClassNode) n).getBaseClasses())
                            .flatMap(Collection::stream)
                            .collect(Collectors.toSet()));
            frontier.addAll(ArgumentUtil.collectItems(frontier));
            // addAll is true only when a symbol is new, so the loop ends after a round that
            // reaches nothing new.
            changed = done.addAll(frontier);
        }
        // Only scopes reached from the node survive in the returned store.
        store.removeScopesExcept(done);
        return store;
    }
}
