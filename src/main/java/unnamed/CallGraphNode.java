/*
 * Pairs a method with the context it is analysed in; only the context can be read from outside.
 */
package unnamed;

/**
 * A method analysed in a context.
 */
public final class CallGraphNode {
  private final MethodModel method;
  private final Context context;

  public CallGraphNode(MethodModel method, Context context) {
    this.method = method;
    this.context = context;
  }

  public Context getContext() {
    return context;
  }
}
