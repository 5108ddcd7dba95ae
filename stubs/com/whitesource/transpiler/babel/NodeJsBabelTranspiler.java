// Stand-in for the transpiler library's Babel runner: runs @babel/core under node, from the
// node_modules that the build installs at the project root (or NODE_PATH).
package com.whitesource.transpiler.babel;

import com.whitesource.transpiler.Transpiler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import unnamed.TranspilerException;

public final class NodeJsBabelTranspiler implements Transpiler {
    private static final String SCRIPT =
            "const babel = require('@babel/core');"
            + "const [src, out, presets] = process.argv.slice(1);"
            + "try {"
            + "  const r = babel.transformFileSync(src, {presets: JSON.parse(presets).map(p => require.resolve(p)),"
            + "    babelrc: false, configFile: false, sourceType: 'module', retainLines: true});"
            + "  require('fs').writeFileSync(out, r.code);"
            + "} catch (e) { process.stderr.write(String(e.message)); process.exit(1); }";

    @Override
    public Result transpile(Path source, BabelConfiguration configuration) throws IOException {
        Path out = Files.createTempFile("transpiled", ".js");
        out.toFile().deleteOnExit();
        String presets = "[\"" + String.join("\",\"", configuration.presets) + "\"]";
        ProcessBuilder builder = new ProcessBuilder("node", "-e", SCRIPT, source.toAbsolutePath().toString(),
                out.toString(), presets).redirectOutput(ProcessBuilder.Redirect.DISCARD);
        String nodePath = System.getenv("NODE_PATH");
        builder.environment().put("NODE_PATH", new File("node_modules").getAbsolutePath()
                + (nodePath == null ? "" : File.pathSeparator + nodePath));
        Process process = builder.start();
        String error = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (process.waitFor() != 0) {
                throw new TranspilerException("Failed transpiling " + source + ": " + error.trim());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted transpiling " + source, e);
        }
        return new Result(out);
    }
}
