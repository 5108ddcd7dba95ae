/*
 * Maps file names to prepared ModuleSource trees, cached by absolute normalized path. forLanguage
 * picks the subclass for a language. resolve calls parseFile and then prepare, which walks the
 * tree through getChildren to set parent, scope and root on every node. prepare then initializes
 * the named nodes, runs the dependency and child visitors on them, and ends with visitModule.
 */
package unnamed;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Turns a file into an analysable module: parses it, prepares it once and caches it.
 */
public abstract class ResolverFactory {
    /**
     * Root of the module loader used to resolve imports, or null.
     */
    public Path moduleLoader;
    /**
     * Only modules that parsed are cached; a skipped failure is not cached, so asking again parses
     * the file again.
     */
    private final Map<String, ModuleSource> modules = new HashMap<>();

    public static ResolverFactory forLanguage(LanguageType language) {
        switch (language) {
            case Python:
                return new FileResolver();
            case JavaScript:
                return new TranspilingLoader();
            default:
                throw new UnsupportedOperationException("Unsupported language " + language);
        }
    }

    public abstract ModuleSource parseFile(Path path);

    /**
     * Decides whether a file that failed to parse is skipped (true) or its error rethrown.
     */
    public abstract boolean onException(Exception e);

    public abstract void visitModule(NamedNode module);

    public Collection<GraphNode> getChildren(GraphNode node) {
        return node.getChildren();
    }

    /**
     * The prepared module of the file name, or null when its failure is skipped.
     */
    public synchronized ModuleSource resolve(String name) {
        // Normalizing makes "a/../b.py" and "b.py", taken from the same working folder, share one
        // cache entry.
        String key = Paths.get(name).toAbsolutePath().normalize().toString();
        if (modules.containsKey(key)) {
            return modules.get(key);
        }
        ModuleSource module;
        try {
            module = parseFile(Paths.get(key));
        } catch (RuntimeException e) {
            if (onException(e)) {
                return null;
            }
            throw e;
        }
        // The module is prepared before it is cached, so resolve only ever returns prepared
        // modules.
        prepare(module);
        modules.put(key, module);
        return module;
    }

    /**
     * Sets parent, scope and root on every node, initializes every named node, declares names and
     * hands the module to visitModule.
     */
    protected final void prepare(ModuleSource module) {
        Set<NamedNode> named = new HashSet<>();
        assign(module, null, module, named, new HashSet<>());
        // Every named node is initialized before any visitor runs on any of them.
        for (NamedNode node : named) {
            if (!node.initialized) {
                node.initialize();
            }
        }
        // named is a HashSet, so the order in which nodes are visited is not fixed.
        for (NamedNode node : named) {
            node.accept(new DependencyVisitor(), null);
            node.accept(new ChildWalker(), null);
        }
        visitModule(module);
    }

    /**
     * Children of a named node are its statements, each its own root; the nodes below a statement
     * share its root.
     */
    private void assign(NamedNode owner, GraphNode root, GraphNode node, Set<NamedNode> named,
                        Set<GraphNode> seen) {
        for (GraphNode child : getChildren(node)) {
            // Through seen, a node reached twice gets its parent, scope and root only from the
            // first place it is found, and cycles end.
            if (child == null || !seen.add(child)) {
                continue;
            }
            child.setParent(owner);
            child.setScope(owner);
            // Named expressions stay in their owner's flow; any other named node becomes the owner
            // of its own children.
            if (child instanceof NamedNode && !(child instanceof Expression)) {
                named.add((NamedNode) child);
                assign((NamedNode) child, null, child, named, seen);
            } else {
                // For example, in module M with statement S holding expression E: S gets root S, E
                // gets root S, and both get parent and scope M.
                GraphNode statement = root == null ? child : root;
                child.setRoot(statement);
                assign(owner, statement, child, named, seen);
            }
        }
        // Adds the owner itself, which puts the module into named as well.
        if (node == owner) {
            named.add(owner);
        }
    }
}
