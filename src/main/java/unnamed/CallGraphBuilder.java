/*
 * Builds a call graph by running an interprocedural dataflow worklist over CFG nodes, where each
 * work item pairs a node id with a context value, the entry value of the function invocation being
 * analysed. solve seeds every reference's CFG head, then solveStep repeatedly applies memoised
 * transfer functions and pushes joined values to successors until values stop changing or the
 * termination predicate fires. At a call, possibleTargets finds callees, and processCallees either
 * starts one callee that is not yet analysed, pushing the call onto callStack, or copies cached
 * callee exit values to the call's successors. Once no queued item remains for a function and
 * context, propagateCall caches that function's exit value and returns to the call site on top of
 * callStack. Edge values, exit values and the per-node sets of pairs all live in the shared
 * ValueCache graph.
 */
package unnamed;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class CallGraphBuilder implements GraphSolver {
    /**
     * call sites whose callees are currently being analyzed, together with their entry values
     */
    private final Stack<Pair<Integer, Value>> callStack = new Stack<>();
    /**
     * Holds each (call stub, caller context) for which processCallees started a callee's analysis.
     */
    private final Set<Pair<StubNode, Value>> visitedEdges = new HashSet<>();
    /**
     * dataflow edgeValue cache stores flow edges in the analyzed program.
     * A given pair (CFG Node, abstract domain fact) uniquely determines the edgeValue associated to the CFG node
     */
    final ValueCache graph;
    /**
     * Receives messages for early termination, calls whose targets cannot be found and imports
     * that cannot be parsed.
     */
    private final Consumer<String> logger;
    private final Language factory;
    /**
     * Transfer functions are memoised per node, so factory.analyze runs once per CFG node however
     * many contexts reach that node.
     */
    private final Map<GraphNode, TransferFunction<Value>> transferFunctions = new HashMap<>();
    /**
     * reports internal solver events
     */
    private SolverTrace trace;
    /**
     * termination predicate that serves to tell the solver engine when to exit prematurely
     */
    private Predicate<SolverState> terminationPredicate;
    /**
     * representation of the current state in solver traversal
     */
    private SolverState state;

    /*
     * utility class used to find potential call targets given a Call node
     */
    ReachabilityUtil targetFinder = new ReachabilityUtil();
    /**
     * Queue of (node id, context) pairs; solveWorklist creates a new one on each run, and enqueue
     * keeps it free of duplicates.
     */
    private WorkList worklist;
    /*
     * resolves expression types for the transfer functions
     */
    private final ExpressionTypeResolver targetProvider;
    /**
     * Consulted in processCallees for the marks that let constructors through when factory does
     * not accept them.
     */
    private final Settings settings;

    public CallGraphBuilder(
            Consumer<String> logger,
            Language factory,
            Predicate<SolverState> terminationPredicate
    ) {
        this.logger = logger;
        this.factory = factory;
        this.terminationPredicate = terminationPredicate;
        this.graph = new ValueCache(this.factory);
        this.settings = new Settings();
        this.state = new SolverState();
        Bootstrap.warmUp();
        // The resolver is created last and given this builder, because it reads graph and
        // targetFinder from it at analysis time.
        this.targetProvider = new CallTargetResolver(this, factory);
    }

    /**
     * Yields one reachable-symbol set per argument, in argument order. Arguments must be Modules,
     * literals or starred Modules; any other argument fails at the cast. A starred container
     * passes its items too.
     */
    private List<Set<NamedNode>> resolveTargets(Call call, TypeAnalysisState env) {
        // Only applyCallEffect calls this method, and only for a CallNode, so the cast below holds
        // there.
        assert call instanceof CallNode;
        List<Set<NamedNode>> results = new ArrayList<>();
        for (GraphNode argument : ((CallNode) call).getArguments()) {
            // A literal is its own type; a starred argument passes the types of its child.
            GraphNode value = argument instanceof WrapNode ? ((WrapNode) argument).child : argument;
            Set<NamedNode> types = value instanceof Expression ? Sets.newHashSet((NamedNode) value)
                    : ReachabilityUtil.computeReachable((Module) value, env);
            // An unpacked *args or **kwargs container also passes the values it holds.
            if (argument instanceof WrapNode) {
                // The stream runs over a copy because the forEach adds to types; streaming types
                // itself while adding to it would fail with a concurrent modification.
                new HashSet<>(types).stream().filter(t -> t instanceof ArgumentUtil)
                        .forEach(container -> types.addAll(env.getTypes(container, "items")));
            }
            results.add(types);
        }
        return results;
    }

    /**
     * main entry point for callgraph construction, worklist implementation
     */
    @Override
    public final void solve(
            Set<Reference> references,
            Language factory
    ) {
        Map<NamedNode, Value> values = new HashMap<>();
        // Each reference's symbol gets a fresh value that serves as both its starting context and
        // its entry value; putIfAbsent keeps a single value when several references share one
        // symbol.
        references.forEach(r -> values.putIfAbsent(r.symbol, factory.createValue()));
        // The AnalysisResult returned here is dropped; results stay readable through graph.
        solveWorklist(references, values);
    }

    private AnalysisResult solveWorklist(
            Set<Reference> input,
            Map<NamedNode, Value> envs
    ) {
        worklist = new WorkList();
        // Verbose tracing is switched on only when the JVM was started with a debugger argument,
        // either -Xdebug or a jdwp agentlib; otherwise an EmptyTypeListener is used.
        boolean debugging = ManagementFactory.getRuntimeMXBean().getInputArguments().stream().anyMatch((String arg) ->
                ("-Xdebug").equals(arg) || (arg.startsWith("-agentlib:jdwp"))
        );
        if (debugging) {
            VerboseTrace verbose = new VerboseTrace();
            verbose.printNodes = true;
            verbose.printEdges = true;
            verbose.printCalls = true;
            verbose.printValues = true;
            verbose.printTypes = true;
            verbose.printFlow = true;
            trace = verbose;
        } else {
            trace = new EmptyTypeListener();
        }
        input.forEach(p -> {
            // Seed item: the symbol's CFG head under the context of its own entry value, with that
            // same value recorded for the pair so the first solveStep lookup finds it.
            Pair<Integer, Value> ni = new Pair<>(p.symbol.getCfgHead().getId(), envs.get(p.symbol));
            enqueue(ni);
            recordEdge(envs.get(p.symbol), ni);
        });
        // Runs until the worklist drains, which happens once successors no longer receive changed
        // values, or until solveStep reports that the termination predicate fired.
        while (!worklist.worklist.isEmpty()) {
            if (solveStep()) break;
        }
        trace.finish();
        return AnalysisResult.of(graph, factory::accepts);
    }

    private TransferFunction<Value> transferFor(GraphNode n) {
        return factory.analyze(n, targetProvider);
    }

    private void enqueue(Pair<Integer, Value> n_i) {
        // The trace sees every request, but a pair that is already queued is not added again; its
        // latest recorded value is what gets processed.
        trace.onEntry(n_i);
        if (!worklist.worklist.contains(n_i))
            worklist.worklist.addLast(n_i);
    }

    private boolean solveStep() {
        // The predicate is checked before polling, so a stopped run leaves the remaining items
        // queued.
        boolean stop = maybeStopAnalysis();
        if (stop) return true;
        final Pair<Integer, Value> current = worklist.worklist.poll();
        GraphNode node = GraphNode.getById(current.first);
        Value entryExpand = current.second;
        // Every path that queues a pair also records a value for it before the next step, which is
        // what the assertion relies on.
        Value in = graph.lookupIntValue(current);
        assert in != null;
        Value out = transferFunctions.computeIfAbsent(node, n -> transferFor(n)).transform(in);
        trace.onTransfer(node, entryExpand, out, worklist.worklist.size());
        if (node instanceof Call) {
            Call call = (Call) node;
            // Callees are processed on a copy, because applyCallEffect hands a ModuleSource callee
            // this value itself, while out is still needed for the exit handling below.
            Value in1 = out.copy();
            List<NamedNode> callees = possibleTargets(call, in1);
            // Unmarked MarkedNode callees that factory accepts are marked here; when
            // processCallees picks a callee to start, it skips every MarkedNode.
            callees.stream()
                    .filter(cnd -> cnd instanceof MarkedNode)
                    .filter(cnd -> !((MarkedNode) cnd).marked)
                    .filter(cnd -> factory.accepts(cnd))
                    .forEach(cnd -> {
                        ((MarkedNode) cnd).marked = true;
                    });
            // A call with no resolvable target behaves like an ordinary node: the value after the
            // call flows unchanged to its successors.
            if (callees.isEmpty()) {
                propagateToSuccessors(entryExpand, in1, call.getOutEdges());
            } else {
                processCallees(in1, call, current, callees);
            }
        } else {
            propagateToSuccessors(entryExpand, out, node.getOutEdges());
        }
        // Exit handling runs only when no queued item belongs to the same enclosing function under
        // the same context, so the body has settled for that context. For example, while an item
        // of f's loop body under context C is still queued, f's exit for C is not cached yet.
        if (!worklist.anyMatch((pending, pendingContext) -> pending.getParent().equals(node.getParent())
                && pendingContext.equals(entryExpand))) {
            propagateCall(entryExpand, out, node.getParent());
        }
        return false;
    }

    private boolean maybeStopAnalysis() {
        // The predicate sees state, whose nodes set grows with every callee registered in
        // processCallees.
        if(this.terminationPredicate.test(this.state)) {
            logger.accept("Stopping call graph construction due to termination predicate.");
            return true;
        }
        // An interrupted thread ends the run with an exception, after flushing the trace, instead
        // of returning partial results.
        if (Thread.currentThread().isInterrupted()) {
            trace.finish();
            throw new RuntimeException("Interprocedural solver was interrupted");
        }
        return false;
    }

    private void recordEdge(
            Value edgeValue,
            Pair<Integer, Value> n_i
    ) {
        // The stored value is the join of the incoming value and whatever the pair already held,
        // so stored values only grow. For example, a stored {int} for x joined with an incoming
        // {str} becomes {int, str}.
        Value edgeValue_new = edgeValue.copy();
        if (graph.containsIntKey(n_i)) {
            Value envJ = graph.lookupIntValue(n_i);
            edgeValue_new.join(envJ);
        }
        // Values are stored by interned id: the context and the value each become an int, keyed by
        // (node id, context id).
        int contextId = graph.interner.intern(n_i.second);
        int valueId = graph.interner.intern(edgeValue_new);
        graph.intValueIds.put(new Pair<>(n_i.first, contextId), valueId);
        // setsById lists every context pair seen at a node; propagateCall and CallTargetResolver
        // search it by node id.
        graph.setsById.putIfAbsent(n_i.first, new HashSet<>() );
        graph.setsById.get(n_i.first).add(n_i);
        int joinedContextId = graph.interner.intern(n_i.second);
        int joinedValueId = graph.interner.intern(edgeValue_new);
        // sourceIds gets the same (node id, context id) to value id mapping as intValueIds.
        graph.sourceIds.put(new Pair<>(n_i.first, joinedContextId), joinedValueId);
    }

    /**
     * basic worklist step that propagates Value envs through to the successor CFG edges
     *
     * @param context   context value of the current worklist item
     * @param edgeValue abstract Value environment at this CFG edge
     * @param outEdges  successor edges
     */
    private void propagateToSuccessors(
            Value context,
            Value edgeValue,
            Collection<GraphNode> outEdges
    ) {
        for (GraphNode edge : outEdges) {
            // Successors stay in the current context, since the analysed invocation does not
            // change along edges inside one function.
            Pair<Integer, Value> ni = new Pair<>(edge.getId(), context);
            Value envI = edgeValue.copy();
            Value upd = graph.lookupOrDefault(ni, factory.createValue());
            envI.join(upd);
            // This is the fixpoint rule: a successor is recorded and queued again only if the join
            // differs from what it already holds. A successor whose value already covers edgeValue
            // is left alone, and that is what lets the worklist empty.
            if (!envI.equals(graph.lookupIntValue(ni))) {
                recordEdge(envI, ni);
                enqueue(ni);
            }
        }
    }

    /**
     * Runs when a function has settled under context: it strips the function's local bindings,
     * returns the result to the call site on top of callStack and caches the function's exit value
     * for this context.
     */
    private void propagateCall(
            Value context,
            Value edgeValue,
            NamedNode function
    ) {
        Value exitEnv = edgeValue;
        Reference ti = function.getTypeInfo();
        // exitEnv is the same object as edgeValue, so constructor types are added to the caller's
        // out value itself, before the copy below.
        if (ti.symbol instanceof FunctionNode && ((FunctionNode) ti.symbol).isConstructor()) {
            FunctionNode sig = (FunctionNode) ti.symbol;
            ((TypeAnalysisState) exitEnv).addTypes(sig, sig.getName(), Collections.singleton(sig.getParent()));
        }
        TypeAnalysisState env0 = (TypeAnalysisState) edgeValue;

        // Removals below work on a copy, so the value that solveStep computed is not changed
        // beyond the constructor types.
        env0 = env0.copy();
        if (function instanceof FunctionNode) {
            FunctionNode d = (FunctionNode) function;
            // Parameters for which isPending holds lose their inherited types, so they do not leak
            // into the caller.
            for (String p : d.getParams()) {
                if (isPending(d, p)) {
                    env0.removeTypes(d, p, env0.getInheritedTypes(d, p));
                }
            }
        }
        if (function != null && !(function instanceof ModuleSource)) {
            // Other names of the function for which isPending holds are stripped too, except temp
            // names. Those stay in env0 and so in the cached exit, where
            // CallTargetResolver.collectTargets reads them.
            Set<String> locals = function.getNames()
                    .stream()
                    .filter(p -> isPending(function, p))
                    .filter(
                            v -> function.tempNames.stream().noneMatch(f -> f.name.equals(v))
                    )
                    .collect(Collectors.toSet());
            TypeAnalysisState finalEnv = env0;
            locals.forEach(loc -> {
                finalEnv.removeTypes(function, loc, finalEnv.getInheritedTypes(function, loc));
            });
        }
        // The value handed back to callers drops the temp names as well.
        TypeAnalysisState exit = env0.copy();
        for (NamedVariable temp : function.tempNames) {
            exit.removeTypes(function, temp.name, exit.getInheritedTypes(function, temp.name));
        }

        // return to the call site on top of the call stack
        for (Call cs : function.getTypeInfo().calls) {
            Set<Pair<Integer, Value>> prior = graph.getOrCreateSet(cs.getId());
            if (prior == null) continue;
            // A root module reached by an import it did not enter has no call to return to.
            if (callStack.isEmpty()) break;
            // Picks this site's recorded pair whose id and context equal the callStack top.
            Pair<Integer, Value> ni1 = prior
                    .stream()
                    .filter(p -> p.first.equals(callStack.peek().first))
                    .filter(p -> p.second.equals(callStack.peek().second))
                    .findFirst().orElse(null);
            // Only a call site with a recorded pair equal to the stack top takes the return; other
            // sites are skipped.
            if (ni1 == null) continue;

            // The call is popped only after a match, and only the first matching site gets the
            // return, because of the break below.
            callStack.pop();
            trace.onStack(callStack);
            for (GraphNode et : cs.getOutEdges()) {
                propagateFlow(exit, ni1, et);
            }
            break;
        }

        Reference exitRef = function.getTypeInfo();
        // The exit is cached under (reference, closure-expanded context) with the closure-expanded
        // env0 as its value; isFeasible and processCallees look it up with the entry value that
        // applyCallEffect builds.
        Value exitFinal = Language.expandClosure(exitRef.symbol, context);
        Value closureExit = Language.expandClosure(exitRef.symbol, env0);
        int exitKeyId = graph.interner.intern(exitFinal);
        int exitValueId = graph.interner.intern(closureExit);
        graph.valueIds.put(new Pair<>(exitRef, exitKeyId), exitValueId);
    }

    private void propagateFlow(
            Value env0,
            Pair<Integer, Value> ni,
            GraphNode mi
    ) {
        // The incoming exit is joined with the value recorded at ni, the call-site pair, and
        // recordEdge then joins the successor's own stored value. Unlike propagateToSuccessors,
        // the successor is queued without a change check.
        Value envI = env0.copy();
        // The successor keeps the caller's context ni.second, which returns the flow to the
        // caller's invocation.
        Pair<Integer, Value> nM = new Pair<>(mi.getId(), ni.second);
        Value upd = graph.lookupOrDefault(ni, factory.createValue());
        envI.join(upd);
        recordEdge(envI, nM);
        enqueue(nM);
    }

    /**
     * True unless some NamedNode descendant of function has a property named local whose owner,
     * found by AnalysisUtils.findOwnerWithName, is function itself. All descendants are scanned on
     * each call, so the cost grows with body size times the number of names checked.
     */
    private static boolean isPending(NamedNode function, String local) {
        for (NamedNode descendant : function.getAllDescendants()
                .stream()
                .filter(p -> p instanceof NamedNode)
                .map(p -> (NamedNode) p)
                .collect(Collectors.toList())) {
            for (String k : descendant.getPropertyNames()) {
                if (local.equals(k) && function.equals(AnalysisUtils.findOwnerWithName(descendant, k))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * There are three outcomes: start analysing the first eligible callee and return; otherwise
     * copy the cached exits of the feasible accepted callees to the call's successors; otherwise
     * pass edgeValue through unchanged.
     */
    private void processCallees(
            Value edgeValue,
            Call call,
            Pair<Integer, Value> current,
            List<NamedNode> callees
    ) {
        Value entry = current.second;
        callees.forEach(node -> {
            // register the call edge with the first unwrapped target
            NamedNode target = node;
            // Wrappers are peeled until a non-wrapper is reached. The loop ends without
            // registering anything at a RootNode or MarkedNode, and a GuardedNode whose guard is
            // unsatisfied is not registered.
            while (!(target instanceof RootNode) && !(target instanceof MarkedNode)) {
                if (target instanceof GuardedNode && !((GuardedNode) target).isGuardSatisfied()) {
                    return;
                }
                if (!(target instanceof Wrapper)) {
                    state.nodes.add(target);
                    // addCall links this call to the callee's type info, and propagateCall later
                    // walks that list to find where to return.
                    target.getTypeInfo().addCall(call);
                    call.getParent().addCallSite(call, target);
                    return;
                }
                target = ((Wrapper) target).wrapped;
            }
        });
        // first acceptable callee that has not been analyzed for this entry yet
        Optional<NamedNode> pending = Optional.empty();
        for (NamedNode candidate : callees) {
            if (candidate instanceof EmptyNode || candidate instanceof MarkedNode) {
                continue;
            }
            Value newEntry = applyCallEffect(edgeValue, call, candidate);
            // Callees that factory does not accept are skipped, except constructors whose class
            // carries a set mark for this call in settings.
            if (!factory.accepts(candidate)
                    && !(candidate instanceof FunctionNode && ((FunctionNode) candidate).isConstructor()
                            && this.settings.lookupMark((ClassNode) candidate.getParent(), call).marked)) {
                continue;
            }
            boolean feasible = isFeasible(newEntry, call, candidate);
            Pair<Integer, Value> head;
            // An import enters the module under a fresh value whatever the importer's state, so a
            // module has one entry context; isFeasible checks the same key for imports.
            if (call instanceof FileInvocation) {
                head = new Pair<>(candidate.getCfgHead().getId(), factory.createValue());
            } else {
                head = new Pair<>(candidate.getCfgHead().getId(), newEntry);
            }
            // A candidate is chosen only when its exit is not cached and its head has not yet been
            // seeded with this entry. A head that is seeded but has no exit yet is left alone, so
            // a call from f back to f with the same entry starts no new analysis.
            if (!feasible && !graph.containsIntKey(head)) {
                pending = Optional.of(candidate);
                break;
            }
        }
        if (pending.isPresent()) {
            NamedNode fun = pending.get();

            while (fun instanceof Wrapper) fun = ((Wrapper) fun).wrapped;

            // Arguments are bound again against the unwrapped function, so the bindings belong to
            // the underlying FunctionNode.
            Value argsAbs1 = applyCallEffect(edgeValue.copy(), call, fun);
            Pair<Integer, Value> nJ = new Pair<>(fun.getCfgHead().getId(), argsAbs1);
            if (call instanceof FileInvocation) {
                nJ = new Pair<>(fun.getCfgHead().getId(), factory.createValue());
            }
            recordEdge(argsAbs1, nJ);
            enqueue(nJ);
            visitedEdges.add(new Pair<>(call.getCfgStub(), entry));
            // The caller's (call id, context) is pushed; propagateCall matches the callee's exit
            // against this top and pops it.
            callStack.push(new Pair<>(call.getId(), entry));
            trace.onStack(callStack);
            // Only one callee is started per step, and the rest of the callees are not handled in
            // this step.
            return;
        }
        boolean propagate = false;
        for (NamedNode candidate : callees) {
            boolean freeFunction = factory.accepts(candidate);
            // Feasible here means an exit is already cached for the entry value that
            // applyCallEffect builds for this callee.
            if (freeFunction && isFeasible(edgeValue, call, candidate)) {
                propagate = true;
                NamedNode function = candidate;
                Value result = applyCallEffect(edgeValue, call, function);
                Pair<Reference, Value> ret = new Pair<>(function.getTypeInfo(), result);
                TypeAnalysisState state;
                if (call instanceof FileInvocation) {
                    // For an import, the exit cached under the fresh value is joined with the
                    // bound entry value.
                    state = (TypeAnalysisState) graph.lookupValue(
                            new Pair<Reference, Value>(function.getTypeInfo(), factory.createValue())
                    );
                    state.join(ret.second);
                } else
                    state = (TypeAnalysisState) graph.lookupValue(ret);
                TypeAnalysisState exitEnv = state.copy();
                for (GraphNode mi : call.getOutEdges()) {
                    // Successor items keep the caller's context and are joined with the value
                    // recorded at the call pair.
                    Pair<Integer, Value> ni = new Pair<>(call.getId(), entry);
                    propagateFlow(exitEnv, ni, mi);

                }
            } else if (freeFunction && candidate instanceof MarkedNode)
                ((MarkedNode) candidate).marked = true;               //mark it  and move to next node
        }
        // When no exit was copied, the value passes through unchanged, as it does for a call with
        // no callees.
        if (!propagate) {
            propagateToSuccessors(entry, edgeValue, call.getOutEdges());
        }
    }

    /**
     * True when an exit is already cached for the entry key that processCallees would use; a
     * GuardedNode is never feasible.
     */
    private boolean isFeasible(
            Value edgeValue,
            Call node,
            NamedNode callee
    ) {
        if (callee instanceof GuardedNode) {
            return false;
        } else if (node instanceof FileInvocation) {
            Pair<Reference, Value> ret = new Pair<>((callee.getTypeInfo()), factory.createValue());
            return graph.containsValueKey(ret);
        } else {
            Value argsAbs1 = applyCallEffect(edgeValue.copy(), node, callee);
            Pair<Reference, Value> nJ1 = new Pair<>((callee.getTypeInfo()), argsAbs1);
            return graph.containsValueKey(nJ1);
        }
    }

    private List<NamedNode> possibleTargets(
            Call e,
            Value edgeValue
    ) {
        // Any exception, including an unsupported call kind or a failing cast, is logged and
        // yields an empty list, so solveStep treats the call as having no targets.
        try {
            Collection<NamedNode> result;
            TypeAnalysisState env = (TypeAnalysisState) edgeValue;
            if (e instanceof CallNode) {
                Set<NamedNode> calleeStubs = targetFinder.findReachable((CallNode) e, env);
                result = new HashSet<>();
                for (NamedNode p : calleeStubs) {
                    // Expressions are dropped because a value that is its own type has no body to
                    // enter.
                    if (!(p instanceof Expression)) {
                        result.add(p);
                    }
                }
            } else if (e instanceof FileInvocation) {
                result = importTargets(e);
            } else {
                throw new UnsupportedOperationException();
            }
            List<NamedNode> ordered = new LinkedList<>(result);
            // Sorting by id makes processCallees visit callees in the same order on every run,
            // independent of hash ordering.
            ordered.sort(Comparator.comparingInt(GraphNode::getId));
            return ordered;

        } catch (Exception err) {
            logger.accept("missing target in invokePossibleTargets " + err.getMessage() + "  ,Invocation:" + e.toCodeString());
        }
        return new LinkedList<>();
    }

    /**
     * Gives an empty set when the path is null, empty or not an existing file. A file that fails
     * to transpile, parse or convert is logged and also gives an empty set.
     */
    Set<NamedNode> importTargets(Call e) {
        try {
            FileInvocation import_ = (FileInvocation) e;
            String path = import_.getPath();
            if (Strings.isNullOrEmpty(path) || !Files.exists(Paths.get(path))) {
                return Collections.emptySet();
            }
            if (e instanceof RefTarget) {
                return Collections.singleton(factory.findModule(import_.getPath()));
            }
            return Collections.singleton(factory.findModule(path));
        } catch (RuntimeException ex) {
            logger.accept("Can't parse import node " + e.toCodeString());
        }
        return Collections.emptySet();
    }

    /**
     * Builds callee's entry environment as a copy of edgeValue with parameters bound to argument
     * types. Receiver types, when found, go first in the list. A ModuleSource callee gets
     * edgeValue itself, not a copy. For a CallNode the callee must be a FunctionNode.
     */
    public final Value applyCallEffect(
            Value edgeValue,
            Call node,
            NamedNode callee
    ) {
        // A ModuleSource has no parameters to bind, so the caller's value serves directly as its
        // entry.
        if (callee instanceof ModuleSource) {
            return edgeValue;
        }
        TypeAnalysisState result = (TypeAnalysisState) edgeValue.copy();
        if (node instanceof CallNode) {
            // Argument types are resolved against the caller's edgeValue, not against the copy
            // that receives the bindings.
            List<Set<NamedNode>> argTypes = resolveTargets(node, (TypeAnalysisState) edgeValue);

            Set<NamedNode> calleeTypes = resolveCallees((CallNode) node, callee, (TypeAnalysisState) edgeValue);
            // Receiver types go first in the list handed to bindArguments. For a receiver of class
            // A and one literal argument, the list is [{A}, {that literal}]; a null or empty
            // receiver set leaves only the arguments.
            if (calleeTypes != null && !calleeTypes.isEmpty()) {
                argTypes.add(0, calleeTypes);
            }
            factory.bindArguments((FunctionNode) callee, (CallNode) node, argTypes)
                    .forEach(v -> result.addTypes(v.node, v.name, v.values));
        }
        return result;
    }

    /**
     * Receiver types are the enclosing class for a constructor and an empty set for a named
     * constructor call. Otherwise they are the classes reached through matching wrappers, which
     * may be null.
     */
    private Set<NamedNode> resolveCallees(
            CallNode call,
            NamedNode callee,
            TypeAnalysisState env
    ) {
        Set<NamedNode> calleeTypes;
        // The constructor check comes first because a constructor FunctionNode could also satisfy
        // isConstructorCall.
        if (callee instanceof FunctionNode && ((FunctionNode) callee).isConstructor()) {
            calleeTypes = constructorClass(callee);
        } else if (isConstructorCall(call, callee)) {
            calleeTypes = new HashSet<>();
        } else {
            calleeTypes = calleesOf(call, callee, env);
        }
        return calleeTypes;
    }

    /**
     * Logs and falls back to an empty set when the parent is not a ClassNode.
     */
    private Set<NamedNode> constructorClass(NamedNode callee) {
        Set<NamedNode> calleeTypes;
        NamedNode meth = callee.getParent();
        if (meth instanceof ClassNode) {
            calleeTypes = Collections.singleton(meth);
        } else {
            logger.accept("Error can not fine Class of constructor: ARMethod" + callee.toCodeString());
            calleeTypes = Sets.newHashSet();
        }
        return calleeTypes;
    }

    private static boolean isConstructorCall(
            CallNode call,
            NamedNode callee
    ) {
        // Holds for an unwrapped method whose call expression names its callee directly as a
        // NamedNode; resolveCallees then gives it an empty receiver set.
        return callee instanceof FunctionNode && ((FunctionNode) callee).isMethod() &&
                call.callee instanceof NamedNode && !(callee instanceof Wrapper);
    }

    /**
     * Null when callee is not a FunctionNode. Otherwise it holds the targets of wrappers around ref,
     * plus ref's class when ref is a method.
     */
    private Set<NamedNode> calleesOf(
            CallNode e,
            NamedNode callee,
            TypeAnalysisState env
    ) {
        Set<NamedNode> result = null;
        if (callee instanceof FunctionNode) {
            FunctionNode sig = (FunctionNode) callee;
            // The wrapper is peeled so that receiverCallees compares reachable wrappers against
            // the underlying function.
            FunctionNode ref = unwrapped(sig);
            Set<Wrapper> tgt = receiverCallees(e, ref, env);
            // A set is built when wrappers were found or when ref is non-null; otherwise null is
            // returned.
            if (!tgt.isEmpty() || tgt.isEmpty() && ref != null) {
                result = tgt.stream().map(v -> v.getTarget()).collect(Collectors.toSet());
                if (ref != null && ref.isMethod()) {
                    // For a method, its declaring parent is added to the receiver types as well.
                    result.add(ref.getParent());
                }
            }
        }
        return result;
    }

    private Set<Wrapper> receiverCallees(
            CallNode node,
            FunctionNode callee,
            TypeAnalysisState env
    ) {
        // Keeps only the reachable values of the call that are wrappers around exactly this
        // function.
        Set<Wrapper> tgt = targetFinder.findReachable(node, env)
                .stream()
                .filter(e -> e instanceof Wrapper)
                .map(e -> (Wrapper) e)
                .filter(e -> e.wrapped.equals(callee))
                .collect(Collectors.toSet());
        return tgt;
    }

    private static FunctionNode unwrapped(FunctionNode callee) {
        return (callee instanceof Wrapper) ? ((Wrapper) callee).wrapped : callee;
    }
}
