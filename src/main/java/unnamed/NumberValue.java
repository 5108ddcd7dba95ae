/*
 * A ValueHolder for a known numeric value, stored as a boxed Float.
 */
package unnamed;

/**
 * Information about a number object with known value.
 */
public class NumberValue extends ValueHolder<Float> {
    public NumberValue() {
    }

    public NumberValue(float value) {
        super(value);
    }
}
