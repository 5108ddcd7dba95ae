/*
 * A MethodModel whose isSynthetic answers true, with a context-sensitivity flag fixed at
 * construction.
 */
package unnamed;

/**
 * A method made by the analysis; a context-sensitive one is analysed once per call site.
 */
public class SyntheticMethod extends MethodModel {
  final boolean contextSensitive;

  public SyntheticMethod(String name, String descriptor, boolean contextSensitive) {
    super(name, descriptor);
    this.contextSensitive = contextSensitive;
  }

  @Override
  public boolean isSynthetic() {
    // This replaces the false that MethodModel returns.
    return true;
  }
}
