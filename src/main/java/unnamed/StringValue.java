package unnamed;

/**
 * Information about a string object with known value.
 */
public class StringValue extends ValueHolder<String> {
  public StringValue() {
    super();
  }

  public StringValue(String value) {
    super(value);
  }
}
