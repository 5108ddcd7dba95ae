/*
 * A named node for a function that keeps its parameter names, a constructor flag and optional
 * varargs and kwargs names, and dispatches visitors to their function overload.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

public class FunctionNode extends NamedNode {
    /**
     * Defaults to an immutable empty list; the two-argument constructor stores the given list
     * itself.
     */
    private List<String> params = Collections.emptyList();

    private boolean constructor = false;

    private String varargsName;
    private String kwargsName;

    public FunctionNode() {
    }

    public FunctionNode(String name, List<String> params) {
        this.name = name;
        this.params = params;
    }

    public List<String> getParams() {
        return params;
    }

    public boolean isConstructor() {
        return constructor;
    }

    public void setConstructor(boolean constructor) {
        this.constructor = constructor;
    }

    public boolean isMethod() {
        // Only a direct ClassNode parent counts, so a function nested inside a method is not a
        // method.
        return getParent() instanceof ClassNode;
    }

    public String getVarargsName() {
        return varargsName;
    }

    public String getKwargsName() {
        return kwargsName;
    }

    @Override
    public
    <T, R> T accept(NodeVisitor<T, R> visitor, R param) {
        return visitor.visit(this, param);
    }
}
