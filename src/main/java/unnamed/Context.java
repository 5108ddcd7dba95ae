/*
 * Looks up the context items of a call-graph node by key.
 */
package unnamed;

/**
 * Analysis context of a call-graph node: its items by key.
 */
public interface Context {
  ContextItem get(ContextKey key);
}
