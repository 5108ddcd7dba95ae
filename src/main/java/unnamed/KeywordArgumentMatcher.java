/*
 * Extends argument matching with container symbols for *args and **kwargs. Surplus positional sets
 * and unmatched keyword sets become "items" bindings on ArgumentUtil containers created under the
 * target node. The *args or **kwargs parameter itself is bound to the container. The constructor
 * makes sure the target carries the name "items" so these bindings resolve.
 */
package unnamed;

import com.google.common.base.Strings;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class KeywordArgumentMatcher extends ArgumentMatcher {
    private final NamedNode target;

    /**
     * Requires a non-null target, because its names are read straight away.
     */
    KeywordArgumentMatcher(NamedNode target) {
        this.target = target;

        if (!this.target.getNames().contains("items")) {
            this.target.addName("items");
        }
    }

    @Override
    protected final List<ArgumentBinding> bindVarargs(
            List<Set<NamedNode>> varargs,
            FunctionNode signature,
            CallNode call) {
        List<ArgumentBinding> bindings = new LinkedList<>();
        String name = signature.getVarargsName();
        // Nothing is bound when the signature has no *args name or there are no extra
        // positionals.
        if (Strings.isNullOrEmpty(name) || varargs.isEmpty()) {
            return bindings;
        }

        // The container is seeded with a hash of the call's source text plus the tag "varargs", so
        // repeated binding of the same call text passes the same number.
        ArgumentUtil container = new ArgumentUtil(
                this.target, Objects.hash(call.toCodeString().hashCode(), "varargs"));
        bindings.add(new ArgumentBinding(
                signature, signature.getVarargsName(), Collections.singleton(container)));
        // Each surplus positional set is bound into the container's items.
        varargs.forEach(set -> bindings.add(wrapArgument(container, set)));

        return bindings;
    }

    @Override
    protected final List<ArgumentBinding> bindKeywords(
            List<Set<NamedNode>> keywords,
            FunctionNode signature,
            CallNode call) {
        List<ArgumentBinding> bindings = new LinkedList<>();
        List<String> names = call.copyNamedParameters();

        ArgumentUtil kwargs = new ArgumentUtil(
                target, Objects.hash(call.toCodeString().hashCode(), "kwargs"));
        // Bind the **kwargs container when a keyword has no matching parameter
        // or the arguments are unpacked.
        boolean hasKwargs = hasKwargsName(signature)
                && (!signature.getParams().containsAll(call.copyNamedParameters())
                || hasStarArgs(call));
        if (hasKwargs) {
            bindings.add(new ArgumentBinding(
                    signature, signature.getKwargsName(),
                    Collections.singleton(kwargs)));

            // With unpacked arguments the keyword sets are also added to the kwargs container,
            // since any of them could land there.
            if (hasStarArgs(call)) {
                keywords.forEach(set -> bindings.add(wrapArgument(kwargs, set)));
            }
        }

        // The list of keyword sets must hold at least one entry per name. A name that matches a
        // parameter binds directly, and an unmatched one goes into kwargs items if the signature
        // has **kwargs; otherwise it is dropped. Example: params [a], kwargs "kw", names [a, b]:
        // kw binds to the container, a binds to set 0, and set 1 goes into items.
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            Set<NamedNode> values = keywords.get(i);
            if (signature.getParams().contains(name)) {
                bindings.add(new ArgumentBinding(signature, name, values));
            } else if (hasKwargsName(signature)) {
                bindings.add(wrapArgument(kwargs, values));
            }
        }

        return bindings;
    }

    private static ArgumentBinding wrapArgument(NamedNode container, Set<NamedNode> values) {
        return new ArgumentBinding(container, "items", values);
    }

    /**
     * A non-empty getKwargsName marks a **kwargs parameter, and it is used as that binding's name.
     */
    private static boolean hasKwargsName(FunctionNode signature) {
        return !Strings.isNullOrEmpty(signature.getKwargsName());
    }
}
