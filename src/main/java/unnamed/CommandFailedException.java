/*
 * Unchecked exception for a failed external command, holding its command line, exit code and error
 * output; the message shows only the exit code and the command line.
 */
package unnamed;

public final class CommandFailedException extends RuntimeException {

    private final String commandLine;
    private final int exitCode;
    public final String stderr;

    public CommandFailedException(String commandLine, int exitCode, String stderr) {
        this.commandLine = commandLine;
        this.exitCode = exitCode;
        this.stderr = stderr;
    }

    @Override
    public final String getMessage() {
        return String.format("Exit code: %d, Command line: %s", exitCode, commandLine);
    }
}
