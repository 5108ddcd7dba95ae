/*
 * A ValueHolder specialised to Boolean, built with or without an initial value.
 */
package unnamed;

/**
 * Information about a boolean object with known value.
 */
public class BooleanValue extends ValueHolder<Boolean> {
    public BooleanValue() {
    }

    public BooleanValue(boolean value) {
        super(value);
    }
}
