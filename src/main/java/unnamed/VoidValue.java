package unnamed;

/**
 * Dummy value. Does not provide any additional information about the stored
 * value.
 */
public class VoidValue extends ValueHolder<Void> {

}
