/*
 * A function node that forwards nearly every query and mutation to a wrapped FunctionNode, so a
 * subclass can stand in for that function and change only the members left non-final, such as
 * getName, addName, getTypeInfo, addCallSite, getId, getFileName and toString. Because accept is
 * forwarded, visitors receive the wrapped node rather than the wrapper. The wrapper still runs the
 * NamedNode and GraphNode constructors, so it gets its own stub, call registry, type table, id and
 * entry in the global node map. Final members it cannot override, such as initialize and
 * getFlatNodes, work on that own state and not on the delegate's.
 */
package unnamed;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public abstract class FunctionDelegate extends FunctionNode {
    /**
     * Set once by the constructor and read by every forwarding call, so a null delegate makes each
     * of them throw NullPointerException.
     */
    private FunctionNode delegate;

    protected FunctionDelegate(FunctionNode functionNode) {
        delegate = functionNode;
    }

    @Override
    public final String getVarargsName() {
        return delegate.getVarargsName();
    }

    @Override
    public final String getKwargsName() {
        return delegate.getKwargsName();
    }

    @Override
    public final List<String> getParams() {
        return delegate.getParams();
    }

    @Override
    public final boolean isConstructor() {
        return delegate.isConstructor();
    }

    @Override
    public final void setConstructor(boolean constructor) {
        delegate.setConstructor(constructor);
    }

    @Override
    public final boolean isMethod() {
        return delegate.isMethod();
    }

    @Override
    public final <T, R> T accept(NodeVisitor<T, R> visitor, R param) {
        // Forwarding accept means visitor.visit receives the delegate, so a visitor cannot tell
        // that it was reached through the wrapper.
        return delegate.accept(visitor, param);
    }

    /**
     * Non-final, so a subclass may report a name different from the delegate's.
     */
    @Override
    public String getName() {
        return delegate.getName();
    }

    @Override
    public final NamedNode findNamedNode(String name) {
        return delegate.findNamedNode(name);
    }

    @Override
    public final Set<NamedNode> findNodesNamed(String name) {
        return delegate.findNodesNamed(name);
    }

    @Override
    public final GraphNode getCfgHead() {
        return delegate.getCfgHead();
    }

    @Override
    public final Set<String> getNames() {
        return delegate.getNames();
    }

    @Override
    public void addName(String names) {
        // Names land in the delegate's declared name set, which is shared with anyone else using
        // the delegate.
        delegate.addName(names);
    }

    @Override
    public String toString() {
        return delegate.toString();
    }

    @Override
    public final Collection<GraphNode> getChildren() {
        return delegate.getChildren();
    }

    @Override
    public final NamedNode getParent() {
        return delegate.getParent();
    }

    @Override
    public final void setParent(NamedNode parent) {
        delegate.setParent(parent);
    }

    @Override
    public final NamedNode getScope() {
        return delegate.getScope();
    }

    @Override
    public final void setScope(NamedNode scope) {
        delegate.setScope(scope);
    }

    @Override
    public final Set<NamedNode> collectNamedNodes() {
        return delegate.collectNamedNodes();
    }

    @Override
    public final Collection<GraphNode> getAllDescendants() {
        return delegate.getAllDescendants();
    }

    @Override
    public final Collection<GraphNode> getInEdges() {
        return delegate.getInEdges();
    }

    @Override
    public final void setInEdges(Collection<GraphNode> inEdges) {
        delegate.setInEdges(inEdges);
    }

    @Override
    public final Collection<GraphNode> getOutEdges() {
        return delegate.getOutEdges();
    }

    @Override
    public final void setOutEdges(Collection<GraphNode> outEdges) {
        delegate.setOutEdges(outEdges);
    }

    @Override
    public Reference getTypeInfo() {
        return delegate.getTypeInfo();
    }

    @Override
    public void addCallSite(Call call, NamedNode contextNode) {
        // Recorded in the delegate's registry, not in the wrapper's own.
        delegate.addCallSite(call, contextNode);
    }

    @Override
    public final List<NamedNode> getSubNodes() {
        return delegate.getSubNodes();
    }

    @Override
    public final Set<String> getPropertyNames() {
        return delegate.getPropertyNames();
    }

    @Override
    public final Set<NamedNode> getCallSites() {
        return delegate.getCallSites();
    }

    @Override
    public final ModuleSource getFile() {
        return delegate.getFile();
    }

    @Override
    public final String printCode(boolean fullCode) {
        // The delegate becomes the root of the printer, so its header and body are what print.
        return delegate.printCode(fullCode);
    }

    @Override
    public final String toCodeString() {
        return delegate.toCodeString();
    }

    @Override
    public int getId() {
        // Returns the delegate's id, not the one the GraphNode constructor assigned to this
        // wrapper; getById with it returns the delegate.
        return delegate.getId();
    }

    @Override
    public final StubNode getCfgStub() {
        return delegate.getCfgStub();
    }

    @Override
    public final void setCfgStub(StubNode cfgStub) {
        delegate.setCfgStub(cfgStub);
    }

    @Override
    public final String getQualifiedName() {
        return delegate.getQualifiedName();
    }

    @Override
    public final NamedNode getEnclosingClass() {
        return delegate.getEnclosingClass();
    }

    @Override
    public final String toJson() {
        return delegate.toJson();
    }

    @Override
    public final Set<NamedNode> findByName(String name) {
        return delegate.findByName(name);
    }

    @Override
    public String getFileName() {
        return delegate.getFileName();
    }

    @Override
    public final Set<NamedNode> getAncestors(NamedNode namedNode) {
        return delegate.getAncestors(namedNode);
    }
}
