/*
 * A base for exporters that run a script with arguments through CommandRunner and pass its
 * combined output to a logger. Every failure surfaces as CommandFailedException. When the process
 * couldn't be run or was interrupted, its exit code is -1.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Runs an exporter script with arguments, passing what it printed to the logger.
 */
public abstract class ExporterBase {
    private final String script;
    private final Consumer<String> logger;

    protected ExporterBase(String script, Consumer<String> logger) {
        this.script = script;
        this.logger = logger;
    }

    protected final void execute(List<String> arguments) {
        List<String> command = new ArrayList<>();
        command.add(script);
        command.addAll(arguments);
        CommandRunner runner = new CommandRunner(command.toArray(new String[0]));
        try {
            runner.run();
        } catch (IOException e) {
            throw new CommandFailedException(String.join(" ", command), -1, e.getMessage());
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up the stack still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new CommandFailedException(String.join(" ", command), -1, "interrupted");
        }
        // Reached only after a zero exit; logs standard output first, then errors, as one string.
        logger.accept(runner.output + runner.errors);
    }
}
