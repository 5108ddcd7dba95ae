package unnamed;

import java.util.Collections;
import java.util.List;

public class FunctionNode extends NamedNode {
    /**
     * The no-argument constructor leaves this as an immutable empty list, so such a function
     * reports no parameters.
     */
    private List<String> params = Collections.emptyList();

    private boolean generator = false;

    private String sourceName;
    private String docComment;

    public FunctionNode() {
    }

    public FunctionNode(String name, List<String> params) {
        this.name = name;
        this.params = params;
    }

    public List<String> getParams() {
        return params;
    }

    public boolean isGenerator() {
        return generator;
    }

    public void setGenerator(boolean generator) {
        this.generator = generator;
    }

    /**
     * True only when the direct parent is a ClassNode; a function nested inside a method is not a
     * method.
     */
    public boolean isMethod() {
        return getParent() instanceof ClassNode;
    }

    public String getSourceName() {
        return sourceName;
    }

    public String getDocComment() {
        return docComment;
    }

    @Override
    public
    <T, R> T accept(NodeVisitor<T, R> visitor, R param) {
        return visitor.visit(this, param);
    }
}
