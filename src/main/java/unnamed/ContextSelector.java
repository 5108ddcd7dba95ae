/*
 * Picks the context a callee is analysed in from the caller, the call site, the callee and the
 * receiver instance keys.
 */
package unnamed;

/**
 * Chooses the context a callee is analysed in.
 */
public interface ContextSelector {
  Context resolveCallee(CallGraphNode caller, CallSiteRef site, MethodModel callee, InstanceKey[] instanceKeys);

  IntSet resolveDefault(CallGraphNode caller, CallSiteRef site);
}
