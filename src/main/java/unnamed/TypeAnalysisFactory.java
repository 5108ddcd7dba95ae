/*
 * Builds a transfer function for one graph node: the visitor runs once here, and each later call
 * applies the resulting consumer to the object createSnapshot returns for the incoming state, then
 * returns that object.
 */
package unnamed;

import java.util.Set;
import java.util.function.Consumer;

public final class TypeAnalysisFactory {

    public static TransferFunction<TypeAnalysisState> createAnalysis(GraphNode node,
                                                                     Set<ModuleSource> moduleSources,
                                                                     Language symbols,
                                                                     ExpressionTypeResolver resolver) {

        final Consumer<TypeAnalysisState> application = node.accept(new StateUpdateVisitor(moduleSources, symbols, resolver), null);
        return (state) -> {
            TypeAnalysisState copy = state.createSnapshot();
            application.accept(copy);
            return copy;
        };
    }

}
