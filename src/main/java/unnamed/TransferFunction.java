/*
 * Single-method mapping from one value to another of the same type.
 */
package unnamed;

public interface TransferFunction<V> {
    V transform(V value);
}
