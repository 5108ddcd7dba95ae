// Stand-in for the analysis node model's type: its names in scope and its parent type.
package org.whitesource.analysis.ar.nodes;

import java.util.Set;

public class ARType {
    private final Set<String> scope;
    private final ARType parent;

    public ARType(Set<String> scope, ARType parent) {
        this.scope = scope;
        this.parent = parent;
    }

    public Set<String> getScope() {
        return scope;
    }

    public ARType getParent() {
        return parent;
    }
}
