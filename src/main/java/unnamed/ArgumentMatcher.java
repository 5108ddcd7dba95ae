/*
 * Maps the symbol sets passed by a call onto a function signature's parameters and returns them as
 * ArgumentBinding records. If any argument is a WrapNode, it is treated as unpacked, so every
 * parameter receives the union of all the sets. Otherwise the sets are split by position into
 * positional, surplus and trailing keyword groups. Binding of surplus and keyword sets goes
 * through two protected hooks that return nothing here, so subclasses decide how those are bound.
 */
package unnamed;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class ArgumentMatcher {
    public final List<ArgumentBinding> bind(
            FunctionNode signature,
            CallNode call,
            List<Set<NamedNode>> argumentSets) {
        // Unpacked arguments leave positions unknown, so every parameter name gets the same merged
        // set.
        if (hasStarArgs(call)) {
            Set<NamedNode> args = argumentSets.stream()
                    .reduce(Sets.newHashSet(), Sets::union);
            List<ArgumentBinding> bindings = signature.getParams().stream()
                    .map(name -> new ArgumentBinding(signature, name, args))
                    .collect(Collectors.toList());
            bindings.addAll(bindVarargs(Lists.<Set<NamedNode>>newArrayList(args), signature, call));
            // With unpacked arguments every keyword argument may receive any
            // of the passed symbols.
            List<Set<NamedNode>> named = new LinkedList<>();
            named.add(args);
            // The loop starts at 1 because one copy is already added, giving one entry per named
            // parameter; with no named parameters the list still holds one entry.
            for (int i = 1, size = call.copyNamedParameters().size(); i < size; i++) {
                named.add(args);
            }

            bindings.addAll(bindKeywords(named, signature, call));

            return bindings;
        }

        // Keyword sets are expected at the end of argumentSets, one per named parameter. Example:
        // 5 sets, 1 keyword and 2 parameters gives end=4 and split=2, so positional is [0,2),
        // surplus is [2,4) and keywords is [4,5). If argumentSets is smaller than the keyword
        // count, end is negative and subList throws.
        int numKwargs = call.copyNamedParameters().size();
        int end = argumentSets.size() - numKwargs;
        int split = Math.min(end, signature.getParams().size());
        List<Set<NamedNode>> positional = argumentSets.subList(0, split);
        List<Set<NamedNode>> varargs = argumentSets.subList(split, end);
        List<Set<NamedNode>> keywords = argumentSets.subList(end, argumentSets.size());
        List<ArgumentBinding> bindings = bindNames(signature, positional);
        bindings.addAll(bindVarargs(varargs, signature, call));
        bindings.addAll(bindKeywords(keywords, signature, call));

        return bindings;
    }

    static boolean hasStarArgs(CallNode call) {
        return call.getArguments().stream().anyMatch(a -> a instanceof WrapNode);
    }

    /**
     * Pairs the i-th set with the i-th parameter name; split caps positional at the parameter
     * count, so the get never runs past the names.
     */
    private static List<ArgumentBinding> bindNames(FunctionNode signature, List<Set<NamedNode>> positional) {
        List<ArgumentBinding> bindings = new ArrayList<>();

        for (int i = 0; i < positional.size(); i++) {
            Set<NamedNode> values = positional.get(i);
            bindings.add(new ArgumentBinding(
                    signature, signature.getParams().get(i), values));
        }

        return bindings;
    }

    /**
     * Hook for surplus positional sets; here they produce no bindings.
     */
    protected List<ArgumentBinding> bindVarargs(
            List<Set<NamedNode>> varargs,
            FunctionNode signature,
            CallNode call) {
        return Collections.emptyList();
    }

    /**
     * Hook for keyword sets; here they produce no bindings.
     */
    protected List<ArgumentBinding> bindKeywords(
            List<Set<NamedNode>> keywords,
            FunctionNode signature,
            CallNode call) {
        return Collections.emptyList();
    }
}
