package unnamed;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Visitor that rewrites nodes in place and keeps out-edges and in-edges consistent on both
 * sides. Each accept returns the node the caller must store back.
 */
final class GraphRewriter extends NodeVisitor {

  private NamedNode scope;

  GraphRewriter(NamedNode scope) {
    this.scope = scope;
  }

  /**
   * Wraps child in a CallSite whose result is a fresh InvokeSite with the given name. The edge
   * takes over child's root, parent, scope and the root's next pointer.
   */
  private static CallSite makeEdgeNode(String name, GraphNode child) {
    InvokeSite result = makePlainNode(name, child);
    CallSite edge = new CallSite(result, child);
    if (child.getRoot() != null) edge.next = child.getRoot().next;
    edge.setRoot(child.getRoot());
    edge.setParent(child.getParent());
    edge.setScope(child.getScope());
    return edge;
  }

  /**
   * The new InvokeSite copies child's next, root, parent and scope so it can stand where child
   * stood.
   */
  private static InvokeSite makePlainNode(String name, GraphNode child) {
    InvokeSite result = new InvokeSite(name);
    result.next = child.next;
    result.setRoot(child.getRoot());
    result.setParent(child.getParent());
    result.setScope(child.getScope());
    return result;
  }

  /**
   * Each side is added only if absent, so repeated calls never duplicate entries.
   */
  private static void linkNodes(GraphNode parent, GraphNode child) {
    if (!parent.getOutEdges().contains(child)) parent.getOutEdges().add(child);
    if (!child.getInEdges().contains(parent)) child.getInEdges().add(parent);
  }

  /**
   * Relinking comes first so nested visits see the edge already attached. A result that is already
   * an InvokeSite is left alone.
   */
  private GraphNode rewriteEdge(CallSite edge, GraphNode parent) {
    relinkNodes(edge, parent);
    edge.lhs = (GraphNode) edge.lhs.accept(this, edge);
    if (!(edge.rhs instanceof InvokeSite)) edge.rhs = (GraphNode) edge.rhs.accept(this, edge);
    return edge;
  }

  /**
   * Both directions must be present; a one-sided link counts as unlinked.
   */
  private static boolean isLinked(GraphNode parent, GraphNode child) {
    return parent.getOutEdges().contains(child) && child.getInEdges().contains(parent);
  }

  /**
   * Does nothing if already linked both ways. Otherwise child's existing in-edges are handed to
   * the first argument through NamedNode.link and replaced by an empty list. The new link is added
   * afterwards, so it is the only entry left on child.
   */
  private void relinkNodes(GraphNode parent, GraphNode child) {
    if (isLinked(parent, child)) return;
    Collection<GraphNode> parents = child.getInEdges();
    if (parents != null) {
      linkAll(parents, parent);
      child.setInEdges(new ArrayList<>());
    }
    linkNodes(parent, child);
  }

  private void linkAll(Collection<GraphNode> parents, GraphNode parent) {
    parents.forEach(it -> NamedNode.link(it, parent));
  }

  @Override
  public final Object visit(ListNode node, Object target) {
    GraphNode root = node.getRoot();
    StringBuilder codeBuilder = new StringBuilder();
    for (int i = 0; i < node.items.size(); i++) {
      GraphNode child = node.items.get(i);
      if (!(child instanceof StringValue)) {
        relinkNodes(child, root);
        child = (GraphNode) child.accept(this, root);
        node.items.set(i, child);
      }
      codeBuilder.append(child.toCodeString());
    }
    return new StringValue(codeBuilder.toString());
  }

  @Override
  public final Object visit(DictNode node, Object parent) {
    // An empty dict yields EmptyNode without drawing a fresh name.
    if (node.entries.isEmpty()) return new EmptyNode();
    String name = scope.nextTempName();
    InvokeSite result = makePlainNode(name, node);
    GraphNode root = node.getRoot();
    List<CallSite> conditions = new ArrayList<>();
    CallSite bodyEdge = null;
    for (InvokeSite condition : node.entries.keySet()) {
      GraphNode body = node.entries.get(condition);
      GraphNode bodyResult;
      // The first body is visited against the root, and each later body against the previous
      // condition edge.
      if (bodyEdge == null) bodyResult = (GraphNode) body.accept(this, root);
      else bodyResult = (GraphNode) body.accept(this, bodyEdge);
      // Each entry is the member assignment tmp.key = body, as in o.key = body.
      MemberNode left = placeLike(new MemberNode(result, condition.name), node);
      CallSite conditionEdge = makeStatement(new CallSite(makeNamespace(scope.nextTempName(), left), bodyResult), node);
      if (bodyEdge != null) relinkNodes(conditionEdge, bodyEdge);
      bodyEdge = conditionEdge;
      // Prepending leaves the newest edge at index 0 and the first entry's edge at the end.
      conditions.add(0, bodyEdge);
    }
    // Ahead of the entries, the temporary gets a fresh object.
    CallSite objectEdge = makeStatement(new CallSite(makePlainNode(name, node), new EmptyNode()), node);
    relinkNodes(objectEdge, bodyEdge);
    conditions.add(0, objectEdge);
    GraphNode first = conditions.get(0);
    // The root's former in-edge nodes now point at the newest edge instead of the root.
    for (GraphNode grandParent : root.getInEdges()) {
      grandParent.getOutEdges().remove(root);
      grandParent.getOutEdges().add(first);
      first.getInEdges().add(grandParent);
    }
    // The first entry's edge becomes the root's only in-edge and the root its only
    // out-edge. Earlier entries are replaced, not merged.
    bodyEdge = conditions.get(conditions.size() - 1);
    root.setInEdges(Lists.newArrayList(bodyEdge));
    bodyEdge.setOutEdges(Lists.newArrayList(root));
    return result;
  }

  @Override
  public final Object visit(GraphNode node, Object parent) {
    relinkNodes(node, (GraphNode) parent);
    return node;
  }

  @Override
  public final Object visit(WrapNode wrap, Object parent) {
    relinkNodes(wrap, (GraphNode) parent);
    return wrap;
  }

  @Override
  public final Object visit(SetNode set, Object parent) {
    relinkNodes(set, (GraphNode) parent);
    // Throws NoSuchElementException if no in-edge is left after relinking. The assert only
    // runs with assertions enabled.
    GraphNode arg = set.getInEdges().iterator().next();
    assert arg instanceof RefTarget;
    return set;
  }

  @Override
  public final Object visit(MemberNode member, Object parent) {
    // Hoists the member under a fresh name. Its child is visited against the new edge, and the
    // caller gets a NamespaceNode holding that name.
    String name = scope.nextTempName();
    CallSite edge = makeEdgeNode(name, member);
    relinkNodes(edge, (GraphNode) parent);
    member.child = (GraphNode) member.child.accept(this, edge);
    return makeNamespace(name, member);
  }

  /**
   * A name for the member expression, with its parent and scope.
   */
  private static NamespaceNode makeNamespace(String name, MemberNode member) {
    NamespaceNode namespace = placeLike(new NamespaceNode(name), member);
    namespace.body = member;
    return namespace;
  }

  /**
   * Gives node the parent and scope of other.
   */
  private static <N extends GraphNode> N placeLike(N node, GraphNode other) {
    node.setParent(other.getParent());
    node.setScope(other.getScope());
    return node;
  }

  /**
   * The new edge is its own root and stands where node stands.
   */
  private static CallSite makeStatement(CallSite edge, GraphNode node) {
    edge.setRoot(edge);
    return placeLike(edge, node);
  }

  @Override
  public final Object visit(WrapperNode group, Object parent) {
    // The child is visited while the group still has its previous links; relinking happens
    // afterwards.
    group.child = (GraphNode) group.child.accept(this, group);
    relinkNodes(group, (GraphNode) parent);
    return group;
  }

  @Override
  public final Object visit(LeafNode identifier, Object parent) {
    return identifier;
  }

  @Override
  public final Object visit(InvokeSite result, Object parent) {
    return result;
  }

  @Override
  public final Object visit(CallNode call, Object parent) {
    if (!(call.callee instanceof InvokeSite)) call.callee = (GraphNode) call.callee.accept(this, call.getRoot());
    for (int i = 0; i < call.getArguments().size(); i++) {
      GraphNode argument = call.getArguments().get(i);
      if (!(argument instanceof InvokeSite)) {
        argument = (GraphNode) argument.accept(this, call);
        // Arguments are replaced by index, so the argument list must be mutable.
        call.getArguments().set(i, argument);
      }
    }
    // Root and unbound calls are linked directly and never hoisted.
    if (call.isRoot() || call instanceof UnboundCall) {
      linkNodes(call, (GraphNode) parent);
      return call;
    }
    // A call that already is its root edge's result is relinked in place, so it is not wrapped
    // twice.
    if (call.getRoot() instanceof CallSite && ((CallSite) call.getRoot()).rhs == call) {
      relinkNodes(call, call.getRoot());
      return call;
    }
    String name = scope.nextTempName();
    CallSite edge = makeEdgeNode(name, call);
    // The edge is linked against the call's root first, then the call against the edge. The caller
    // gets a plain name referring to the edge.
    relinkNodes(edge, call.getRoot());
    relinkNodes(call, edge);
    return makePlainNode(name, edge);
  }

  @Override
  public final Object visit(FileInvocation ref, Object parent) {
    GraphNode target = ref.getRoot();
    // A ref with no target, or one that targets itself, is returned untouched and unlinked.
    if (target == null || target.equals(ref)) return ref;
    relinkNodes(ref, (GraphNode) parent);
    String name = scope.nextTempName();
    CallSite edge = makeEdgeNode(name, ref);
    relinkNodes(edge, (GraphNode) parent);
    return makePlainNode(name, edge);
  }

  @Override
  public final Object visit(JoinNode join, Object parent) {
    return rewriteEdge(join, (GraphNode) parent);
  }

  @Override
  public final Object visit(CallSite edge, Object parent) {
    return rewriteEdge(edge, (GraphNode) parent);
  }

  @Override
  public final Object visit(ClassNode other, Object parent) {
    relinkNodes(other, (GraphNode) parent);
    return other;
  }
}
