/*
 * A named scope in the node tree, such as a file, class or function, that owns nested named sub
 * nodes and a list of control flow elements. Before initialize, cfg is only an ordered list;
 * initialize frames it with the stub head, marker nodes and end nodes, then rebuildCfg turns
 * consecutive elements into edges through GraphRewriter, caches the breadth-first flat node list
 * and empties cfg. From then on the graph is reached through cfgHead and its out edges. Lookups
 * such as findNamedNode and findNodesNamed search sub nodes and parents by name.
 */
package unnamed;

import com.google.common.base.Strings;
import com.google.gson.annotations.SerializedName;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * Graph node with a name, holding its sub nodes and its control flow graph
 */
public abstract class NamedNode extends GraphNode {
    /**
     * Set to true as the last step of initialize.
     */
    public boolean initialized = false;
    public Walker walker;
    /**
     * Next suffix for nextTempName, counted per node from 1.
     */
    int tempCounter = 1;
    public List<NamedVariable> tempNames = new LinkedList<>();
    protected CallSiteRegistry callSites;
    /**
     * Holds only non-empty names, since addName filters the rest.
     */
    private Set<String> declaredNames;
    protected String name;
    TypeTable typeTable;
    Reference typeInfo;
    /**
     * Control flow nodes held by this node
     */
    @SerializedName("cfg")
    private List<GraphNode> cfg;
    private List<NamedNode> subNodes;
    /**
     * Created in the constructor as a StubNode owned by this node and not reassigned here; every
     * flat node walk starts from it.
     */
    private GraphNode cfgHead;
    /**
     * Cache for getFlatNodes; null means it has not been computed yet.
     */
    private List<GraphNode> flatNodes;

    /**
     * When set, the existing edges are kept instead of linking the cfg list
     */
    public boolean skipCfg;

    private LiteralNode nameRef;

    private List<Decorator> decorators;

    /**
     * Shared by all named nodes, so each initialize gets a distinct numeric name.
     */
    private static AtomicInteger nameCounter = new AtomicInteger();

    NamedNode() {
        cfgHead = new StubNode(this);
        cfg = new ArrayList<>();
        subNodes = new ArrayList<>();
        declaredNames = new HashSet<>();

        // For class names containing "LazyARFile", typeTable, typeInfo and callSites stay null, so
        // getCallSites and addCallSite for a recorded context must not be called on them.
        if (!getClass().getName().contains("LazyARFile")) {
            this.typeTable = new TypeTable();
            typeInfo = new Reference(this, this.typeTable);
            callSites = new CallSiteRegistry();
        }

        this.walker = new Walker(this);
    }

    @Override
    public StubNode getCfgStub() {
        if (cfgHead == null || !(cfgHead instanceof StubNode)) {
            throw new IllegalStateException(this + " doesnt hold a StubNode at cfg[0]");
        }

        return (StubNode) cfgHead;
    }

    /**
     * Returns the names of all parents and this node, joined by ':'
     */
    public String getQualifiedName() {
        // Names are prepended while climbing, so method m in class C in file a.py yields
        // "a.py:C:m".
        StringBuilder builder = new StringBuilder(getName());
        NamedNode node = getParent();
        while (node != null) {
            builder.insert(0, node.getName() + ":");
            node = node.getParent();
        }
        return builder.toString();
    }

    public NamedNode getEnclosingClass() {
        NamedNode node = this;
        // The search starts with this node, so a class returns itself; the result is null when no
        // class is found up to the root.
        while (node != null && !(node instanceof ClassNode)) {
            node = node.getParent();
        }
        return node;
    }

    public Reference getTypeInfo() {
        return typeInfo;
    }

    public void addCallSite(Call call, NamedNode contextNode) {
        final Wrapper wrapper;
        // Wrapper contexts are unwrapped recursively, so nested wrappers record the innermost
        // wrapped node; GuardedNode contexts are not recorded at all.
        if (contextNode instanceof Wrapper) {
            wrapper = (Wrapper) contextNode;
            addCallSite(call, wrapper.wrapped);
            return;
        } else if (contextNode instanceof ErrorNode) {
            throw null;
        } else if (contextNode instanceof GuardedNode) {
            return;
        }

        // A repeated call and context pair is kept once, since the registry holds a set per call.
        callSites.add(call, contextNode);
    }

    private void insertSpecialNodes() {
        //Insert a SetNode after each RefTarget, walking backwards so the indices stay valid
        List<Integer> targetIndices = new ArrayList<>();
        for (int i = 0; i < cfg.size(); i++) {
            if (cfg.get(i) instanceof RefTarget) {
                targetIndices.add(i);
            }
        }
        // With RefTargets at indices 1 and 3, SetNodes go in at 4 and then at 2, giving stub, R,
        // S, x, R, S.
        for (int i = targetIndices.size() - 1; i >= 0; i--) {
            cfg.add(targetIndices.get(i) + 1, new SetNode(this));
        }
    }

    public List<NamedNode> getSubNodes() {
        return subNodes;
    }

    public Set<String> getPropertyNames() {
        // Scans only non-named flat nodes and all their descendants for InvokeSite names; named
        // flat nodes such as nested classes contribute nothing.
        return getFlatNodes().stream()
                .filter(node -> !(node instanceof NamedNode))
                .flatMap(node -> node.getAllDescendants().stream())
                .filter(node -> node instanceof InvokeSite)
                .map(node -> ((InvokeSite) node).name)
                .collect(Collectors.toSet());
    }

    protected List<GraphNode> getCfgElements() {
        return cfg != null ? cfg : Collections.emptyList();
    }

    public String getName() {
        return name;
    }

    public NamedNode findNamedNode(String name) {
        NamedNode node = this;
        // Candidate order decides the winner: named children, then this node unless its parent is
        // a class, then each ancestor upward, with a file's top-level named nodes right after the
        // file; the first name match is returned, else null.
        List<NamedNode> localNodes = new ArrayList<>(node.collectNamedNodes());
        if (!(this.parent instanceof ClassNode)) {
            localNodes.add(node);
        }
        NamedNode parentNode = this.parent;
        while (parentNode != null) {
            localNodes.add(parentNode);
            if (parentNode instanceof ModuleSource) {
                localNodes.addAll(parentNode.collectNamedNodes());
            }
            parentNode = parentNode.parent;
        }

        for (NamedNode currentNode : localNodes) {
            if (currentNode.name.equals(name)) {
                return currentNode;
            }
        }

        return null;
    }

    public Set<NamedNode> findNodesNamed(String name) {
        Set<NamedNode> result;
        // Matches only the nearest named nodes below this node; when none match, the same search
        // repeats from the parent, up to the root, where an empty set is returned.
        result = this.collectNamedNodes().stream()
                .filter(node -> node.getName().equals(name))
                .collect(Collectors.toSet());

        if (result.isEmpty()) {
            if (getParent() == null) return Collections.emptySet();
            return getParent().findNodesNamed(name);
        }

        return result;
    }

    public GraphNode getCfgHead() {
        return cfgHead;
    }

    private void propagateStub() {
        final StubNode stub = getCfgStub();
        // Every flat node, including the stub and the end nodes, gets this node's stub.
        for (GraphNode graphNode : getFlatNodes()) {
            graphNode.setCfgStub(stub);
        }
    }

    public Set<String> getNames() {
        return this.declaredNames;
    }

    public void addName(String name) {
        // Null and empty names are ignored.
        if (!Strings.isNullOrEmpty(name)) {
            declaredNames.add(name);
        }
    }

    @Override
    public String toString() {
        // The parent shows by name, or as None at the root.
        return getClass().getSimpleName() + "{" + "name='" + name + '\'' + ", parent=" + describeParent() + '}';
    }

    /**
     * Gets JSON represention of NamedNode
     */
    public String toJson() {
        return "{" + "\"Type\":\"" +
                getClass().getSimpleName() +
                "\",\"Name\":\"" +
                name +
                "\",\"Parent\":\"" +
                describeParent() +
                "\"}";
    }

    @Override
    public Collection<GraphNode> getChildren() {
        // Cfg elements come first, then sub nodes; after initialize cfg is empty, so only the sub
        // nodes remain.
        return AnalysisUtils.concatLists(getCfgElements(), getSubNodes());
    }

    private String describeParent() {
        if (parent == null) {
            return "None";
        }

        return parent.getName();
    }

    public Set<NamedNode> getCallSites() {
        return callSites.getAllCallSites();
    }

    private List<NodePair> collectEdges() {
        List<NodePair> collector = new ArrayList<>();
        Set<GraphNode> visited = new HashSet<>();
        Queue<GraphNode> worklist = new LinkedList<>();
        // Used when skipCfg is set, this reads the already wired edges back as pairs, one for each
        // out edge reached from the stub.
        worklist.add(cfgHead);

        //Build successive pairs from the existing transitions
        while (!worklist.isEmpty()) {
            GraphNode node = worklist.poll();
            visited.add(node);
            for (GraphNode nextNode : node.getOutEdges()) {
                collector.add(new NodePair(node, nextNode));
                if (!visited.contains(nextNode)) {
                    worklist.add(nextNode);
                }
            }
        }

        return collector;
    }

    /**
     * Links each node to the element on its right (or keeps the existing edges
     * if skipCfg is set), then clears the cfg list
     */
    private void rebuildCfg() {
        GraphRewriter rewriter = new GraphRewriter(this);

        List<NodePair> edges;
        if (skipCfg) {
            edges = collectEdges();
        } else {
            edges = new ArrayList<>();
            for (int i = 0; i < cfg.size(); i++) {
                GraphNode currentNode, nextNode;
                currentNode = cfg.get(i);
                // The modulo wraps the last element back to the first, so stub, a, tail yields
                // stub to a, a to tail, tail to stub; an empty cfg yields no pairs.
                nextNode = cfg.get((i + 1) % cfg.size());
                edges.add(new NodePair(currentNode, nextNode));
            }
        }

        for (NodePair edge : edges) {
            // The rewriter visits the left node with the right node as its parameter, applying
            // edges in list order.
            edge.left.accept(rewriter, edge.right);
        }

        // Clears the cache so the walk sees the new edges; it has to come before propagateStub,
        // which reads the flat list.
        flatNodes = null;
        getFlatNodes();

        if (!cfg.isEmpty()) {
            // Only the list is emptied; its nodes stay reachable through the edges.
            cfg.clear();
        }
        propagateStub();
    }

    public final void initialize() {
        // The global counter gives each initialized node a unique numeric name, registered both as
        // a temporary variable and as a declared name.
        final String nom = String.valueOf(nameCounter.getAndIncrement());
        this.tempNames.add(new NamedVariable(nom));
        this.addName(nom);

        // With skipCfg set, cfg is left untouched and rebuildCfg reuses the existing edges
        // instead.
        if (!this.skipCfg) {
            if (cfg == null) {
                cfg = new ArrayList<>();
            }

            //Insert cfg stub at the head
            cfg.add(0, cfgHead);
            // Runs after the stub is placed at index 0, so the positions it computes already
            // include it.
            insertSpecialNodes();

            if (getSubNodes() != null) {
                // Nested classes are appended after the statements, so they join the chain before
                // the end nodes.
                getSubNodes().stream().filter(node -> node instanceof ClassNode)
                        .map(node -> (ClassNode) node)
                        .forEach(node -> cfg.add(node));
            }

            // A file ends with an export node and then a reference node, any other scope with a
            // tail node; rebuildCfg links whichever comes last back to the stub.
            if (this instanceof ModuleSource) {
                ExportNode e = ExportNode.of((ModuleSource) this);
                cfg.add(e);

                ReferenceNode importNode = new ReferenceNode((ModuleSource) this);
                cfg.add(importNode);
            } else {
                cfg.add(new TailNode(this));
            }
        }
        rebuildCfg();
        this.initialized = true;
    }

    /**
     * Makes r the only out edge of l and l the only entry of r's in-edges
     */
    protected static void link(GraphNode l, GraphNode r) {
        // Replaces rather than appends, dropping earlier out edges of l and the earlier in-edges
        // of r.
        l.setOutEdges(Lists.newArrayList(r));
        r.setInEdges(Lists.newArrayList(l));
    }

    public final List<GraphNode> getFlatNodes() {
        // Cached after the first call; only rebuildCfg clears it, so edges changed elsewhere show
        // up only after that.
        if (flatNodes != null) return flatNodes;

        flatNodes = new ArrayList<GraphNode>();
        Queue<GraphNode> worklist = new LinkedList<>();
        worklist.add(this.cfgHead);

        //Breadth-first walk over the out edges, starting at the cfg stub
        while (!worklist.isEmpty()) {
            GraphNode node = worklist.poll();
            flatNodes.add(node);
            // Nodes already in the list are not queued again, which stops the walk on the edge
            // from the last element back to the stub.
            worklist.addAll(node.getOutEdges()
                    .stream()
                    .filter(n -> !flatNodes.contains(n))
                    .collect(Collectors.toList()));
        }

        return flatNodes;
    }

    /**
     * Returns a fresh temporary variable name
     */
    String nextTempName() {
        // Counted per node, giving "_ws_tmp_1", then "_ws_tmp_2".
        return "_ws_tmp_" + tempCounter++;
    }
}
