/*
 * The root named node of one parsed file. It records the file name, which also serves as its name,
 * and the names its export object is bound to. getExports keeps the nodes from collectNamedNodes
 * whose name matches the one asked for.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A source file: the named node that holds a file's functions, classes and statements.
 */
public class ModuleSource extends NamedNode {
    /**
     * Names under which the file's export object is bound.
     */
    public List<NamedVariable> exports = new ArrayList<>();
    private String fileName;

    public ModuleSource() {
    }

    public ModuleSource(String fileName) {
        this.fileName = fileName;
        this.name = fileName;
    }

    /**
     * The top-level named nodes of this file called name.
     */
    public Set<NamedNode> getExports(String name) {
        // The result is an empty set when no node has that name; name must not be null, since
        // name.equals is called on it.
        return collectNamedNodes().stream()
                .filter(node -> name.equals(node.getName()))
                .collect(Collectors.toSet());
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public <T, R> T accept(NodeVisitor<T, R> visitor, R param) {
        return visitor.visit(this, param);
    }
}
