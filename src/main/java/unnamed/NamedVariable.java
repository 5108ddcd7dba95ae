/*
 * Immutable holder of one name under which an export is bound.
 */
package unnamed;

public final class NamedVariable {
    public final String name;

    public NamedVariable(String name) {
        this.name = name;
    }
}
