/*
 * Unchecked exception that carries the compiler's error messages and prints them inside
 * ClosureParseFailure{compilerErrors=...}.
 */
package unnamed;

import java.util.Set;

public final class ClosureParseFailure extends RuntimeException {
    private Set<String> compilerErrors;

    public ClosureParseFailure(Set<String> compilerErrors) {
        this.compilerErrors = compilerErrors;
    }

    @Override
    public final String toString() {
        return "ClosureParseFailure{" +
                "compilerErrors=" + compilerErrors +
                '}';
    }
}
