/*
 * Models the argument container of one call as a named node that takes its parent and name from
 * its collection class. Member lookups on a container therefore reach that class. The static
 * helpers map a set of symbols to the collection classes behind any containers in it. Equality and
 * hashing use only target and id, so two containers built separately for the same call compare
 * equal.
 */
package unnamed;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The *args or **kwargs container of one call: an instance of the library class WSCollection
 * (the target) that keeps the passed values under "items". Equal containers have the same target
 * and id.
 */
public final class ArgumentUtil extends NamedNode {
    private final NamedNode target;
    private final int containerId;

    public ArgumentUtil(NamedNode target, int containerId) {
        this.target = target;
        this.containerId = containerId;
        // members are looked up on the collection class
        this.parent = target;
        this.name = target.getName();
    }

    /**
     * The collection classes of the containers among symbols.
     */
    public static Set<NamedNode> collectItems(Set<NamedNode> symbols) {
        // Symbols that are not containers add nothing, and several containers on the same class
        // yield that class once.
        return symbols.stream()
                .filter(s -> s instanceof ArgumentUtil)
                .map(s -> ((ArgumentUtil) s).target)
                .collect(Collectors.toSet());
    }

    /**
     * The symbols together with the collection classes of their containers.
     */
    public static Set<NamedNode> expandSet(Set<NamedNode> symbols) {
        // Works on a copy, so the caller's set is left unchanged; an empty input gives an empty
        // set.
        Set<NamedNode> result = new HashSet<>(symbols);
        result.addAll(collectItems(symbols));
        return result;
    }

    @Override
    public <T, R> T accept(NodeVisitor<T, R> visitor, R param) {
        return visitor.visit(this, param);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ArgumentUtil)) return false;
        ArgumentUtil other = (ArgumentUtil) o;
        // Parent and name both come from target, so target and id are enough to tell containers
        // apart.
        return containerId == other.containerId && target.equals(other.target);
    }

    @Override
    public int hashCode() {
        return Objects.hash(target, containerId);
    }
}
