/*
 * Turns a JavaScript AST parsed by Closure into the program's graph nodes. convert maps each
 * supported token to a GraphNode and records it in nodeValues. For a script or function,
 * convertBody first converts the functions directly under the body into sub-nodes, then walks the
 * control flow graph with linkBlocks and chains the converted statements after the owner's CFG
 * head. Imports and require calls become FileInvocation nodes, whose paths are looked up against
 * the source file's directory, then by file name without extension, then through moduleLoader.
 * currentScript is set when a SCRIPT is converted, and EXPORT adds named nodes to it, so a script
 * must be converted before its exports.
 */
package unnamed;

import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.google.javascript.jscomp.ControlFlowGraph;
import com.google.javascript.jscomp.graph.LinkedDirectedGraph;
import com.google.javascript.rhino.Node;
import com.google.javascript.rhino.Token;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class AstConverter {
    private final ClosureCompiler compiler;
    /**
     * Holds the graph node built for each AST node, so that linkBlocks can link a node it reaches
     * again instead of converting it a second time.
     */
    private final Map<Node, GraphNode> nodeValues = new HashMap<>();
    private final Path sourcePath;
    /**
     * Set by the SCRIPT case and read by the EXPORT case; it stays null until a script has been
     * converted.
     */
    private ModuleSource currentScript;
    /**
     * Optional fallback resolver, used only after the direct and extension-less lookups fail; when
     * it is null, such modules resolve to a null path.
     */
    public ModuleResolver moduleLoader;

    public AstConverter(ClosureCompiler compiler, Path sourcePath) {
        this.compiler = compiler;
        this.sourcePath = sourcePath;
    }

    /**
     * Dispatches on the token, recursing into the children it needs, and stores the result in
     * nodeValues before returning it; any token not listed throws UnsupportedOperationException.
     */
    public GraphNode convert(final Node node) {
        GraphNode x;
        switch (node.getToken()) {
            case SCRIPT: {
                var script = currentScript = new ModuleSource(sourcePath.toString());
                x = convertBody(node, script);
                break;
            }
            case FUNCTION: {
                // The first child of a function is its name node, and the second is the parameter
                // list, whose children are read as the parameter names.
                var name = node.getFirstChild().getString();
                var paramNames = childrenFrom(node.getSecondChild(), 0)
                        .stream()
                        .map(Node::getString)
                        .collect(Collectors.toList());
                var fn = new FunctionNode(name, paramNames);
                x = convertBody(node, fn);
                break;
            }
            case NAME:
            case STRING_KEY: {
                // Identifiers and object-literal keys both become an InvokeSite that carries only
                // the name.
                x = new InvokeSite(node.getString());
                break;
            }
            case IMPORT: {
                // Child 0 is the default-import name or an empty node, child 1 is the specifier
                // block or the star, and child 2 is the module path string.
                var path = node.getChildAtIndex(2).getString();
                var file = resolveModule(path);

                var name = node.getFirstChild();
                if (node.getChildAtIndex(1).getToken() != Token.IMPORT_SPECS &&
                        node.getChildAtIndex(1).getToken() != Token.IMPORT_STAR)
                {
                    // without an import block, bind the file to the name or import it as it is
                    x = name.isName() ? makeBinding(file, name) : file;
                    break;
                }

                // Each specifier becomes a CallSite that binds its local name to a member of the
                // module, lastCall chains these into a list with edges on both ends, and first
                // keeps the head to return or to link.
                CallSite lastCall = null;
                GraphNode first = null;
                var specs = node.getChildAtIndex(1);
                if (specs.getToken() == Token.IMPORT_SPECS) {
                    for (var spec : childrenFrom(specs, 0)) {
                        var source = resolveModule(path);
                        var importedName = spec.getFirstChild().getString();
                        // For import {a as b} the second child b becomes the local name, while a
                        // plain import {a} binds a to itself.
                        var newName = spec.getSecondChild() != null
                                ? spec.getSecondChild().getString()
                                : importedName;

                        var binding = new CallSite(new InvokeSite(newName), new MemberNode(source, importedName));
                        if (first == null) {
                            first = binding;
                        }
                        if (lastCall != null) {
                            lastCall.setOutEdges(Lists.newArrayList(binding));
                            binding.setInEdges(Lists.newArrayList(lastCall));
                        }
                        lastCall = binding;
                    }
                }
                else {
                    // The star target keeps both the path as written and the resolved path, which
                    // is null when nothing resolves.
                    var targetName = resolvePath(path);
                    var target = new RefTarget(path, targetName);
                        var newName = specs.getString();
                        // With a namespace name the target is bound to that name; otherwise the
                        // bare target becomes the head.
                        if (newName != null) {
                            first = new CallSite(new InvokeSite(newName), target);
                        } else {
                            first = target;
                        }
                }

                // Without a default-import name the result is the chain head; otherwise the
                // default binding is placed in front of it.
                if (!name.isName()) {
                    x = first;
                    break;
                }
                // link the binding to the first element of the import block
                var binding = makeBinding(file, name);
                // Adds the edge on both ends, as link does, so the chain can be walked from either
                // side.
                first.getInEdges().add(binding);
                binding.getOutEdges().add(first);
                x = binding;
                break;
            }
            case ASSIGN: {
                var left = convert(node.getFirstChild());
                var right = convert(node.getSecondChild());
                // An assignment becomes a CallSite whose left side is the converted target and
                // whose right side is the converted value.
                x = new CallSite(left, right);
                break;
            }
            case GETPROP: {
                var name = node.getString();
                var parent = convert(node.getOnlyChild());
                // a.b becomes a MemberNode on the converted a, with member name b.
                x = new MemberNode(parent, name);
                break;
            }
            case RETURN: {
                x = new WrapperNode(convert(node.getOnlyChild()));
                break;
            }
            case CALL: {
                var name = convert(node.getFirstChild());
                // A call to the bare name require is read as a module load: its first argument is
                // taken as a string path, and the result is the resolved FileInvocation, not a
                // call node.
                var isRequireStmt = name instanceof InvokeSite && ((InvokeSite) name).name.equals("require");
                if (isRequireStmt) {
                    var subPath = node.getChildAtIndex(1).getString();
                    x = resolveModule(subPath);
                    break;
                }
                // The children after the callee are the arguments, converted in order.
                var args = childrenFrom(node, 1)
                        .stream()
                        .map(this::convert)
                        .collect(Collectors.toList());
                x = new CallNode(name, args);
                break;
            }
            case LET:
            case VAR:
            case CONST: {
                // The declaration is read as one name whose only child is its initializer, and the
                // two become a CallSite binding.
                var declaration = node.getOnlyChild();
                var value = declaration.getOnlyChild();
                x = new CallSite(convert(declaration), convert(value));
                break;
            }
            case NUMBER:
                // The value is narrowed to float, so for example 16777217 becomes 16777216.
                x = new NumberValue((float) node.getDouble());
                break;
            case FALSE:
                x = new BooleanValue(false);
                break;
            case TRUE:
                x = new BooleanValue(true);
                break;
            case STRINGLIT:
                x = new StringValue(node.getString());
                break;
            case FOR:
                // Only the loop condition at child index 1 is converted here.
                x = convert(node.getChildAtIndex(1));
                break;
            case IF:
            case WHILE:
            case TEMPLATELIT_SUB:
                // For IF and WHILE the first child is the condition; the branches and the body are
                // reached through the CFG successors in linkBlocks.
                x = convert(node.getFirstChild());
                break;
            case EXPR_RESULT:
                x = convert(node.getOnlyChild());
                break;
            case INC:
                // Operators become CallNodes on a synthetic callee, so i++ becomes a call to
                // "SYNTHETIC inc" with i as its argument.
                x = makeSyntheticCall("inc", node.getOnlyChild());
                break;
            case LT:
            case GT:
            case EQ:
                // <, > and == all map to the same compare call, so the operator itself is not
                // kept.
                x = makeSyntheticCall("compare", node.getFirstChild(), node.getSecondChild());
                break;
            case OBJECTLIT: {
                var dict = new DictNode();
                for (var child : childrenFrom(node, 0)) {
                    // Each child's first child is its value; the key is converted on its own,
                    // which gives an InvokeSite for identifier keys and throws below for anything
                    // else.
                    var valueNode = child.getFirstChild();
                    var keyNode = convert(child);
                    if (!(keyNode instanceof InvokeSite)) {
                        throw new UnsupportedOperationException(
                                "Object literal key must be of type Identifier, got " + keyNode.getClass()
                        );
                    }
                    var value = convert(valueNode);
                    dict.entries.put((InvokeSite) keyNode, value);
                }
                x = dict;
                break;
            }
            case TEMPLATELIT:
                x = convertTemplate(node);
                break;
            case TEMPLATELIT_STRING:
                // The raw string keeps escapes as written, so \n stays two characters.
                x = new StringValue(node.getRawString());
                break;
            case EXPORT: {
                // Only an export that converts to a NamedNode, such as a function, is added to the
                // script's sub-nodes; other exports are converted but not registered.
                var named = convert(node.getOnlyChild());
                if (named instanceof NamedNode) {
                    currentScript.getSubNodes().add((NamedNode) named);
                }
                x = named;
                break;
            }
            default:
                throw new UnsupportedOperationException("Unsupported node token " + node.getToken());
        }

        // The result is recorded after conversion, so converting the same AST node again replaces
        // the earlier entry.
        nodeValues.put(node, x);
        return x;
    }

    /**
     * Converts the string pieces and substitutions in source order into a single ListNode.
     */
    private GraphNode convertTemplate(Node node) {
        var list = new ListNode();
        for (Node child : childrenFrom(node, 0)) {
            var gn = convert(child);
            list.items.add(gn);
        }
        return list;
    }

    /**
     * Collects the children from index start to the end; a start past the last child gives an
     * empty list.
     */
    private static List<Node> childrenFrom(Node node, int start) {
        var children = new ArrayList<Node>();
        for (var i = start; i < node.getChildCount(); i += 1) {
            var child = node.getChildAtIndex(i);
            children.add(child);
        }
        return children;
    }

    private GraphNode makeSyntheticCall(String name, Node... args) {
        var convertedArgs = Arrays.stream(args)
                .map(this::convert)
                .collect(Collectors.toList());
        return new CallNode(
                new InvokeSite("SYNTHETIC " + name),
                convertedArgs
        );
    }

    private static CallSite makeBinding(FileInvocation file, Node name) {
        var newName = name.getString();
        return new CallSite(new InvokeSite(newName), file);
    }

    /**
     * Pairs the path as written with its resolved path, which is null when every lookup fails.
     */
    private FileInvocation resolveModule(String modulePath) {
        var wsPath = resolvePath(modulePath);
        return new FileInvocation(modulePath, wsPath);
    }

    private String resolvePath(String modulePath) {
        var path = findModulePath(modulePath);
        if (path == null) {
            return null;
        }
        return path.toString();
    }

    /**
     * Tries an absolute path as given, without checking that it exists, then the path relative to
     * the source file's directory if it exists, then a file in that directory whose name without
     * extension equals the last segment, and finally the loader. For example, ./util from
     * /src/app.js finds /src/util.js when /src/util is absent; when several files match, the first
     * one listed wins.
     */
    private Path findModulePath(String modulePath) {
        Path relPath = Paths.get(modulePath);
        if (relPath.isAbsolute()) {
            return Paths.get(modulePath);
        }

        Path abs = Paths.get(sourcePath.getParent().toString(), relPath.toString());
        if (abs.toFile().exists()) {
            return abs;
        }
        File dir = abs.getParent().toFile();
        String fileName = abs.toFile().getName();
        if (dir.exists()) {
            for (File file : dir.listFiles()) {
                var name = Files.getNameWithoutExtension(file.toString());
                if (name.equals(fileName)) {
                    return Paths.get(file.getAbsolutePath());
                }
            }
        }

        return resolveWithLoader(modulePath);
    }

    private Path resolveWithLoader(String name) {
        if (moduleLoader == null) {
            return null;
        }
        var path = moduleLoader.resolve(name, sourcePath.toAbsolutePath());
        if (path == null) {
            return null;
        }
        // The loader's result is taken as relative to its root, so it is joined onto the root.
        return Paths.get(moduleLoader.root.toString(), path.toString());
    }

    /**
     * Converts the top-level functions first, then gets the CFG of node, whose entry is node
     * itself with a single successor, the body, and links that body after retVal's CFG head.
     */
    private NamedNode convertBody(Node node, NamedNode retVal) {
        convertFunctions(node, retVal);
        var cfg = compiler.getCfg(node);
        var head = cfg.getEntry().getValue();
        assert head.equals(node);
        var successors = successors(cfg, head);
        assert successors.size() == 1;
        var body = successors.get(0);
        linkBlocks(retVal.getCfgHead(), cfg, body);
        return retVal;
    }

    /**
     * Appends what the CFG holds from node onward after parent: blocks pass through to their one
     * successor, and other nodes are converted, given the module, and linked, with every CFG
     * successor continuing from the end of the new chain so that branches fan out from one tail.
     */
    private void linkBlocks(
        final GraphNode parent,
        final ControlFlowGraph<Node> cfg,
        final Node node
    ) {
        while (true) {
            if (node == null) {
                // At the end of flow, parent's chain takes the module held by its parent's walker and
                // ends in its tail. A file's tail leads back to its head, the ring that initialize
                // makes, so an import of a file still being solved gets its exit on a later round.
                var walker = parent.getParent().walker;
                setModule(parent, walker.node);
                var tail = new TailNode(walker.node);
                link(parent, tail);
                if (walker.node instanceof ModuleSource) link(tail, walker.node.getCfgHead());
                return;
            }

            // A node converted earlier, such as a loop head reached again by a back edge, is
            // linked and not followed, which stops the walk from recursing forever.
            if (nodeValues.containsKey(node)) {
                var ast = nodeValues.get(node);
                link(parent, ast);
                return;
            }

            if (node.getToken() == Token.BLOCK || node.getToken() == Token.MODULE_BODY) {
                var successors = successors(cfg, node);
                if (successors.size() != 1) {
                    throw new IllegalStateException("Block nodes cannot have more than one successor " + node);
                }
                linkBlocks(parent, cfg, successors.get(0));
                break;
            }

            var curr = convert(node);
            // Uses the module of the parent, so every node in the new chain shares the owner's
            // module.
            setModule(curr, parent.getParent());

            // A multi-node chain such as an import block is walked to its end, so successors
            // attach after its last binding.
            var tail = lastInChain(curr);
            link(parent, curr);

            var successors = successors(cfg, node);
            for (var sibling : successors) {
                linkBlocks(tail, cfg, sibling);
            }

            break;
        }
    }

    /**
     * Sets the parent on curr and on every node along its single out-edge chain.
     */
    private static void setModule(GraphNode curr, NamedNode module) {
        curr.setParent(module);
        while (!curr.getOutEdges().isEmpty()) {
            assert curr.getOutEdges().size() == 1;
            curr = curr.getFirstOutEdge();
            curr.setParent(module);
        }
    }

    /**
     * Follows single out edges to the end, and returns the node itself when it has none.
     */
    private static GraphNode lastInChain(GraphNode node) {
        while (!node.getOutEdges().isEmpty()) {
            assert node.getOutEdges().size() == 1;
            node = node.getFirstOutEdge();
        }
        return node;
    }

    /**
     * Records the edge on both ends, so out edges and in-edges stay in step.
     */
    private static void link(GraphNode parent, GraphNode child) {
        parent.getOutEdges().add(child);
        child.getInEdges().add(parent);
    }

    /**
     * Maps the CFG's successor graph nodes back to their AST nodes.
     */
    private static List<Node> successors(ControlFlowGraph<Node> cfg, Node node) {
        return cfg.getDirectedSuccNodes(node)
                .stream()
                .map(LinkedDirectedGraph.LinkedDiGraphNode::getValue)
                .collect(Collectors.toList());
    }

    /**
     * Each function found directly under node, or under its leading MODULE_BODY, is converted into
     * a named node owned by retVal.
     */
    private void convertFunctions(Node node, NamedNode retVal) {
        var functions = ClosureCompiler.getFunctionChildren(node)
                .stream()
                .map(this::convert)
                .map(x -> (NamedNode) x)
                .peek(x -> x.setParent(retVal))
                .collect(Collectors.toList());
        retVal.getSubNodes().addAll(functions);
    }
}
