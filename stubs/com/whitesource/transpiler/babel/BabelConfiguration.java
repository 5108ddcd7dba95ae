// Stand-in for the transpiler library's Babel settings: the presets handed to @babel/core.
package com.whitesource.transpiler.babel;

import java.util.List;

public final class BabelConfiguration {
    /**
     * React (JSX) syntax, ES modules kept as they are.
     */
    public static final BabelConfiguration REACT_CONF_FOR_NODEJS_BABEL =
            new BabelConfiguration(List.of("@babel/preset-react"));

    final List<String> presets;

    private BabelConfiguration(List<String> presets) {
        this.presets = presets;
    }
}
