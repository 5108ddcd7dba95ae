/*
 * Identifies a call instruction by the method it names and its program counter in the caller; both
 * are fixed at construction.
 */
package unnamed;

/**
 * A call instruction: the method it calls and where it stands in its caller.
 */
public final class CallSiteRef {
  public final MethodModel declaredTarget;
  public final int programCounter;

  public CallSiteRef(MethodModel declaredTarget, int programCounter) {
    this.declaredTarget = declaredTarget;
    this.programCounter = programCounter;
  }
}
