/*
 * Runs a command to completion with its output and error streams sent to temporary files, then
 * reads both as UTF-8 into public fields. A non-zero exit raises only after both fields are set,
 * so callers can still read what was printed.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Runs a command and keeps what it printed; a non-zero exit raises CommandFailedException.
 */
public final class CommandRunner {
    private final String[] command;
    public String output;
    public String errors;

    public CommandRunner(String[] command) {
        this.command = command;
    }

    public void run() throws IOException, InterruptedException {
        // Files rather than pipes keep a process that prints a lot from blocking on a full pipe
        // buffer while waitFor waits.
        File out = File.createTempFile("command", ".out");
        File err = File.createTempFile("command", ".err");
        try {
            Process process = new ProcessBuilder(command)
                    .redirectOutput(out).redirectError(err).start();
            // Blocks until the process exits; if the thread is interrupted, this throws before any
            // output is read.
            int exitCode = process.waitFor();
            output = Files.readString(out.toPath(), StandardCharsets.UTF_8);
            errors = Files.readString(err.toPath(), StandardCharsets.UTF_8);
            if (exitCode != 0) {
                throw new CommandFailedException(String.join(" ", command), exitCode, errors);
            }
        } finally {
            // Deletes both temporary files whether the run succeeded, failed or was interrupted.
            out.delete();
            err.delete();
        }
    }
}
