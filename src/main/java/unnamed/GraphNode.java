/*
 * Base of every graph node. The constructor draws a unique id from a global counter and registers
 * the node in a static id map, and equals and hashCode rely on that id alone. Each node carries a
 * parent and a scope in the naming tree, plus in and out edge lists that form the control flow
 * graph. Tree queries walk getChildren or the parent links, while printing hands the node to a
 * CodePrinter.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * Base class of all nodes in the graph
 */
public abstract class GraphNode {
    private static final int INDENT_WIDTH = 4;
    /**
     * Dict holding IDs mapped to their nodes
     */
    private static Map<Integer, GraphNode> nodesById = new ConcurrentHashMap<>();
    /**
     * Shared by all nodes, getAndIncrement hands out 0, 1, 2 and so on in construction order, with
     * no duplicates even across threads; the map only ever gains entries, so every node stays
     * reachable through getById.
     */
    private static AtomicInteger idCounter = new AtomicInteger(0);
    /**
     * Root node
     */
    protected GraphNode root;
    public GraphNode next;
    /**
     * Unique ID
     */
    private int id;
    /**
     * Parent NamedNode or null
     */
    NamedNode parent;
    /**
     * Nodes variable scope
     */
    NamedNode scope;
    /**
     * Both edge lists start empty; the setters replace the collection itself rather than its
     * contents.
     */
    private Collection<GraphNode> inEdges = new ArrayList<>();
    private Collection<GraphNode> outEdges = new ArrayList<>();
    private StubNode cfgStub;

    public GraphNode() {
        id = idCounter.getAndIncrement();
        nodesById.put(id, this);
    }

    public static GraphNode getById(int id) {
        return nodesById.get(id);
    }

    public final GraphNode getRoot() {
        return root;
    }

    public final void setRoot(GraphNode root) {
        this.root = root;
    }

    public NamedNode getParent() {
        return parent;
    }

    public void setParent(NamedNode parent) {
        this.parent = parent;
    }

    public NamedNode getScope() {
        return scope;
    }

    public void setScope(NamedNode scope) {
        this.scope = scope;
    }

    public abstract <T, R> T accept(NodeVisitor<T, R> visitor, R param);

    /**
     * Collects the named nodes among the children, descending through
     * children that are not named nodes
     */
    public Set<NamedNode> collectNamedNodes() {
        Set<NamedNode> result = new HashSet<>();
        for (GraphNode node : getChildren()) {
            // Leaf nodes are always searched through, even when they are named nodes; named nodes
            // are not descended into, so the result holds only the nearest named nodes on each
            // branch.
            if (node instanceof NamedNode && !(node instanceof LeafNode)) {
                result.add((NamedNode) node);
            } else {
                result.addAll(node.collectNamedNodes());
            }
        }

        return result;
    }

    /**
     * Collects all named nodes with name eq to param 's'@return Set of named
     * nodes with matching names, else empty set
     */
    public Set<NamedNode> findByName(String s) {
        // Only those nearest named nodes are matched, by equals on their names.
        return collectNamedNodes()
                .stream()
                .filter(node -> node.getName().equals(s))
                .collect(Collectors.toSet());
    }

    public ModuleSource getFile() {
        GraphNode parent = this;
        // Requires a ModuleSource at or above this node; otherwise the walk reaches a null parent
        // and throws NullPointerException.
        while (!(parent instanceof ModuleSource)) {
            parent = parent.getParent();
        }

        return (ModuleSource) parent;
    }

    public abstract Collection<GraphNode> getChildren();

    /**
     * Returns @return List of all child nodes, grandchildren, etc
     */
    public Collection<GraphNode> getAllDescendants() {
        // Recursively unions each child's descendants; the set drops nodes reached along more than
        // one path.
        Set<GraphNode> collector = new HashSet<>(getChildren());
        for (GraphNode child : getChildren()) {
            collector.addAll(child.getAllDescendants());
        }
        return collector;
    }

    /**
     * Returns @return Human readable source
     */
    public String toCodeString() {
        return printCode(true);
    }

    public String printCode(boolean printAllFiles) {
        // true makes every nested named node print; false prints only this node's own header and
        // body.
        final PrintOptions options = new PrintOptions(printAllFiles);
        final CodePrinter printer = new CodePrinter(INDENT_WIDTH, options.showDetails, this);
        // Printing starts at indent 0.
        accept(printer, 0);
        return printer.out.toString();
    }

    public String getFileName() {
        return getFile().getFileName();
    }

    @Override
    public String toString() {
        return toCodeString();
    }

    public Set<NamedNode> getAncestors(NamedNode node) {
        Set<NamedNode> ancestors = new HashSet<>();
        // Starts at the parent, so the argument itself is excluded; the receiver plays no part in
        // the result.
        node = node.getParent();
        while (node != null) {
            ancestors.add(node);
            node = node.getParent();
        }
        return ancestors;
    }

    public StubNode getCfgStub() {
        return cfgStub;
    }

    public void setCfgStub(StubNode cfgStub) {
        this.cfgStub = cfgStub;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GraphNode)) return false;
        GraphNode graphNode = (GraphNode) o;
        // Nodes are equal exactly when their ids match, whatever their other fields hold.
        if (id == graphNode.id) {
            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Derived from the id alone, matching equals; id 2 gives 31 * (31 + 2) + 2 = 1025.
        int result = 1;
        result = 31 * result + id;
        return 31 * result + id;
    }

    public int getId() {
        return id;
    }

    public Collection<GraphNode> getInEdges() {
        return inEdges;
    }

    public void setInEdges(Collection<GraphNode> inEdges) {
        this.inEdges = inEdges;
    }

    public Collection<GraphNode> getOutEdges() {
        return outEdges;
    }

    public void setOutEdges(Collection<GraphNode> outEdges) {
        this.outEdges = outEdges;
    }

    public final GraphNode getFirstOutEdge() {
        // Throws NoSuchElementException when there are no out edges; with several, it returns the
        // first in iteration order.
        return outEdges.iterator().next();
    }

    public final boolean isRoot() {
        // True only when root was set to this very node.
        if (root == this) {
            return true;
        }
        return false;
    }
}
