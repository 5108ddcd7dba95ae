/*
 * Unchecked exception that carries only a message.
 */
package unnamed;

public final class TranspilerException extends RuntimeException {
    public TranspilerException(String message) {
        super(message);
    }
}
