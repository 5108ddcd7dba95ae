/*
 * Pairs a named node with its type table and the calls recorded for it.
 */
package unnamed;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Type information of a named node: the node itself and the calls that reach it.
 */
public final class Reference {
    public final NamedNode symbol;
    /**
     * Insertion order is kept, and a call equal to one already held is not added again.
     */
    public final Set<Call> calls = new LinkedHashSet<>();
    final TypeTable typeTable;

    public Reference(NamedNode symbol, TypeTable typeTable) {
        this.symbol = symbol;
        this.typeTable = typeTable;
    }

    public void addCall(Call call) {
        calls.add(call);
    }
}
