/*
 * Pairs a solver's value cache with the scope predicate; both are final and set only through the
 * static factory.
 */
package unnamed;

import java.util.function.Predicate;

/**
 * Values computed by a solver run, with the filter of the symbols in scope.
 */
public final class AnalysisResult {
    public final ValueCache values;
    public final Predicate<NamedNode> inScope;

    private AnalysisResult(ValueCache values, Predicate<NamedNode> inScope) {
        this.values = values;
        this.inScope = inScope;
    }

    /**
     * Stores both arguments exactly as given, with no null checks.
     */
    public static AnalysisResult of(ValueCache values, Predicate<NamedNode> inScope) {
        return new AnalysisResult(values, inScope);
    }
}
