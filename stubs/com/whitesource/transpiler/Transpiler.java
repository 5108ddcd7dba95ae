// Stand-in for the transpiler library that the JavaScript loader calls: only the members it uses.
package com.whitesource.transpiler;

import com.whitesource.transpiler.babel.BabelConfiguration;

import java.io.IOException;
import java.nio.file.Path;

public interface Transpiler {
    Result transpile(Path source, BabelConfiguration configuration) throws IOException;

    /**
     * Where the transpiled copy of a file was written.
     */
    final class Result {
        private final Path transpiledFile;

        public Result(Path transpiledFile) {
            this.transpiledFile = transpiledFile;
        }

        public Path getTranspiledFile() {
            return transpiledFile;
        }
    }
}
