/*
 * Turns each graph node into a consumer that writes type facts into a TypeAnalysisState;
 * TypeAnalysisFactory builds the consumer once and applies it to each incoming state. Only
 * references, wrappers, default assignments and plain assignments update the state; other node
 * kinds yield consumers that do nothing. Types come from identifiers resolved through
 * ReachabilityUtil plus the imported sources' exports, from member lookups in the state, and from
 * an ExpressionTypeResolver for calls. Each write goes through addTypes, so types accumulate and
 * are never replaced.
 */
package unnamed;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class StateUpdateVisitor extends NodeVisitor<Consumer<TypeAnalysisState>, Void> {

    private Language symbols;
    /**
     * Module sources whose exports are added to each resolved identifier under its name.
     */
    private final Set<ModuleSource> importedModules;
    /**
     * Shared consumer returned by the fallback visit for node kinds without an overload of their
     * own.
     */
    private final Consumer<TypeAnalysisState> noOpConsumer = (state) -> {
        return;
    };
    private final ReachabilityUtil scopeUtil;
    private final ExpressionTypeResolver expressionResolver;

    public StateUpdateVisitor(Set<ModuleSource> importedModules, Language symbols,
                              ExpressionTypeResolver expressionResolver) {
        this.symbols = symbols;
        this.importedModules = importedModules;
        this.expressionResolver = expressionResolver;
        scopeUtil = new ReachabilityUtil();
    }

    private Set<NamedNode> resolveIdentifierTypes(Module module, TypeAnalysisState state) {
        return resolveAllIdentifierTypes(Collections.singleton(module), state);
    }

    /**
     * Unions the resolution of every module; an empty input gives an empty set. For each module,
     * the set computeReachable returns is extended in place with whatever any imported source
     * exports under the module's name, so that set must be mutable.
     */
    private Set<NamedNode> resolveAllIdentifierTypes(Set<Module> type, TypeAnalysisState state) {
        return type
                .stream()
                .map((module) -> {
                    Set set1 = ReachabilityUtil.computeReachable(module, state);
                    for (ModuleSource source : importedModules) {
                        Set set2;
                        if (!(set2 = source.getExports(module.name)).isEmpty())
                            set1.addAll(set2);
                    }
                    // pending symbols are not expected among reachable types
                    Set set3 = ((Set) set1.stream()
                            .map((symbol) -> {
                                if (symbol instanceof PendingSymbol) {
                                    throw null;
                                }
                                return symbol;
                            })
                            .collect(Collectors.toSet()));
                    return set3;
                })
                .reduce(new HashSet<>(), (s, s2) -> {
                    s.addAll(s2);
                    return s;
                });
    }

    /**
     * Matches the member expression module.exports: a Module object named "module" with the member
     * name "exports".
     */
    private static boolean isModuleExports(MemberNode member) {
        GraphNode child;
        return ((child = member.child) instanceof Module && ((Module) child).name.equals("module") && member.name.equals("exports"));
    }

    /**
     * Gathers Module nodes from the subtree using a set as the work list; a Module ends its
     * branch, so identifiers below another identifier are not collected.
     */
    private static Set<Module> collectIdentifiers(GraphNode node) {
        Set<Module> set = new HashSet<>();
        Set<GraphNode> nodes = Sets.newHashSet(node);

        while (!nodes.isEmpty()) {
            GraphNode current = nodes.iterator().next();
            nodes.remove(current);
            if (current instanceof Module) {
                set.add((Module) current);
            } else {
                nodes.addAll(current.getChildren());
            }
        }
        return set;
    }


    /**
     * For module.exports, each exported name of the member's file gets the types under that file.
     * Otherwise the member's object must be a Module, and each type it resolves to gets the member
     * name, declared on that type when no owner is found. A null body changes nothing.
     */
    private void assignFromExpression(NamespaceNode namespace, TypeAnalysisState state, Set<NamedNode> set) {
        if (namespace.body != null) {
            MemberNode member;
            if (isModuleExports(member = namespace.body)) {
                ModuleSource source;
                for (
                        NamedVariable variable : (source = member.getFile()).exports) {
                    state.addTypes(source, variable.name, set);
                }
                return;

            }
            assert member.child instanceof Module;
            Set<NamedNode> set1 = resolveIdentifierTypes((Module) member.child, state);
            String memberName = member.name;
            for (NamedNode symbol : set1) {
                state.addTypes(resolveInScope(symbol, memberName), memberName, set);
            }

        }
    }

    /**
     * Returns the owner findOwnerWithName finds for the name or, failing that, declares the name
     * on the given scope and returns that scope; the declaration changes the graph, not the state.
     */
    private static NamedNode resolveInScope(NamedNode scope, String s) {
        NamedNode found;
        if ((found = AnalysisUtils.findOwnerWithName(scope, s)) == null) {
            scope.addName(s);
            found = scope;
        }
        return found;
    }

    @Override
    public final Consumer<TypeAnalysisState> visit(GraphNode node, Void aVoid) {
        return noOpConsumer;
    }

    /**
     * The WrapNode, SetNode, MemberNode, LeafNode, Module, CallNode and ClassNode visits leave the
     * state as it is; a member expression takes effect only through the assignment visit.
     */
    @Override
    public final Consumer<TypeAnalysisState> visit(WrapNode node, Void aVoid) {
        return (state) -> {
            return;
        };
    }

    @Override
    public final Consumer<TypeAnalysisState> visit(SetNode node, Void aVoid) {
        return (state) -> {
            return;
        };
    }

    /**
     * Maps each name the node's file exports to the file itself, in the file's own scope: a file F
     * exporting a and b gets F as the type of both.
     */
    @Override
    public final Consumer<TypeAnalysisState> visit(ReferenceNode reference, Void aVoid) {
        return (state) -> {
            ModuleSource source;
            (source = reference.getFile()).exports.forEach((variable) -> {
                state.addTypes(source, variable.name, Collections.singleton(source));
            });
        };
    }

    @Override
    public final Consumer<TypeAnalysisState> visit(MemberNode member, Void aVoid) {
        return (state) -> {
            return;
        };
    }

    /**
     * Resolves all identifiers inside the wrapper and gives their union to each temporary name of
     * the wrapper's parent; with no temporary names or no types, the state is unchanged.
     */
    @Override
    public final Consumer<TypeAnalysisState> visit(WrapperNode wrapper, Void v) {
        return (state) -> {
            NamedNode symbol = wrapper.getParent();
            Set<NamedNode> types = resolveAllIdentifierTypes(collectIdentifiers(wrapper), state);
            List<NamedVariable> tempNames = symbol.tempNames;

            for (int i = 0; i < tempNames.size(); i++) {
                NamedVariable temp = tempNames.get(i);
                state.addTypes(wrapper.getParent(), temp.name, types);
            }
        };
    }

    @Override
    public final Consumer<TypeAnalysisState> visit(LeafNode leaf, Void aVoid) {
        return (state) -> {
            return;
        };
    }

    @Override
    public final Consumer<TypeAnalysisState> visit(Module module, Void v1) {
        return (state) -> {
            return;
        };
    }

    @Override
    public final Consumer<TypeAnalysisState> visit(CallNode call, Void v1) {
        return (state) -> {
            return;
        };
    }

    /**
     * The right side is applied as a plain assignment only while the name has no types yet. The
     * check reads the join's own scope directly, while the write targets the owner resolved from
     * the identifier's scope. Only an identifier on the left is accepted.
     */
    @Override
    public final Consumer<TypeAnalysisState> visit(JoinNode join, Void aVoid) {
        return (state) -> {
            String s;
            NamedNode scope = join.getScope();
            if (join.lhs instanceof Module) {
                s = ((Module) join.lhs).name;
            } else {
                throw new RuntimeException("Default assignments with LHS that are not Identifier are not supported");
            }
            if (state.getTypes(scope, s).isEmpty())
                visit((CallSite) join, null).accept(state);
        };
    }

    /**
     * Computes the right side's types, then merges them into the left identifier's name. An
     * Expression is its own type, a Call goes to the ExpressionTypeResolver, a member expression
     * is looked up on each type of its object, and anything else resolves every identifier in its
     * subtree.
     */
    @Override
    public final Consumer<TypeAnalysisState> visit(CallSite assignment, Void aVoid) {
        return (state) -> {
            GraphNode rhs;
            Set set1, set2;
            if ((rhs = assignment.rhs) instanceof Expression) {
                set1 = Collections.singleton((NamedNode) rhs);
            } else {
                if (!(rhs instanceof Call)) {
                    if (rhs instanceof MemberNode) {
                        MemberNode member;
                        GraphNode child;
                        // The object's types: an identifier resolves through reachability and
                        // imports, a FileInvocation names a module by its path, and a leaf is its
                        // own type.
                        if ((child = (member = (MemberNode) rhs).child) instanceof Module) {
                            set2 =
                                    resolveIdentifierTypes((Module) child, state);
                        } else if (child instanceof FileInvocation) {
                            FileInvocation invocation;
                            set2 = Collections.singleton(symbols.findModule((invocation = (FileInvocation) child).getPath()));
                        } else if (child instanceof LeafNode) {
                            set2 = Collections.singleton((LeafNode) child);
                        } else {
                            throw new UnsupportedOperationException("unsupported object type in member expression: " + child.getClass());
                        }
                        String memberName = member.name;
                        Set set3 = new HashSet();
                        Iterator iterator = set2.iterator();
                        while (iterator.hasNext()) {
                            NamedNode symbol;
                            Set set4;
                            symbol = (NamedNode) iterator.next();
                            set4 = new HashSet();
                            // Looks the member up in the state under the object type and, for a
                            // class, under each class getAllBaseClasses returns; findNodesNamed
                            // searches only the object type itself. For obj.m, where obj is class
                            // C with base B, the result is the state's types of m under C and B
                            // plus the nodes named m in C.
                            HashSet<NamedNode> set6 = Sets.newHashSet(symbol);
                            if (symbol instanceof ClassNode) {
                                set6.addAll(((ClassNode) symbol).getAllBaseClasses());
                            }
                            set4.addAll(set6
                                    .stream()
                                    .flatMap((option) ->
                                            state.getTypes(option, memberName).stream()
                                    ).collect(Collectors.toSet()));
                            set4.addAll(symbol.findNodesNamed(memberName));
                            set3.addAll(set4);
                        }
                        set1 = set3;
                        // When module.exports resolves to nothing, a fresh EmptyNode stands as
                        // the type. Without it, addTypes would ignore the empty set.
                        if (set1.isEmpty() && isModuleExports(member)) {
                            NamedNode tempSymbol = assignment.getTempSymbol();
                            EmptyNode emptyNode = new EmptyNode();
                            // tempNames must hold at least one entry here, or get(0) throws.
                            state.addTypes(tempSymbol, tempSymbol.tempNames.get(0).name, Collections.singleton(emptyNode));
                            set1 = Collections.singleton(emptyNode);
                        }

                    } else {
                        set1 = resolveAllIdentifierTypes(
                                collectIdentifiers(rhs), state);
                    }
                } else {
                    set1 = expressionResolver.resolveTypes(assignment, state);
                }
                set2 = set1;
                // Wrapping is skipped only when the object is an identifier whose name the
                // assignment's scope finds through findNamedNode.
                if (assignment.rhs instanceof MemberNode) {
                    MemberNode memberRhs;
                    GraphNode child;
                    if (!((memberRhs = (MemberNode) assignment.rhs).child instanceof Module) ||
                            !((child = memberRhs.child) instanceof Module) ||
                            assignment.getScope().findNamedNode(((Module) child).name) == null) {

                        // Methods are wrapped together with their own scope.
                        Set set3 = new HashSet();
                        set2.forEach((type) -> {
                            if (type instanceof FunctionNode && ((FunctionNode) type).isMethod()) {
                                set3.add(new Wrapper((FunctionNode) type, ((NamedNode) type).getScope()));
                            } else {
                                set3.add(type);
                            }
                        });
                        set2 = set3;
                    }
                }
                set1 = set2;
            }
            // Only a null from the expression resolver can make this false; the assignment then
            // writes nothing.
            if (set1 != null) {
                Module identifier;
                GraphNode lhs;
                if ((lhs = assignment.lhs) instanceof Module) {
                    identifier = (Module) lhs;
                    // Declares the name in the identifier's scope when findOwnerWithName finds nothing
                    // there.
                    state.addTypes(resolveInScope(identifier.getScope(), identifier.name), identifier.name, set1);
                } else {
                    throw new RuntimeException("Assignment lhs is of unsupported type [" + lhs.getClass() + "]");
                }
                // A namespace on the left also passes the same types to its body member.
                if (lhs instanceof NamespaceNode) {
                    NamespaceNode namespace;
                    assignFromExpression((namespace = (NamespaceNode) lhs), state, set1);
                }
            }
        };
    }

    @Override
    public final Consumer<TypeAnalysisState> visit(ClassNode composite, Void v1) {
        return (state) -> {
            return;
        };
    }

}
