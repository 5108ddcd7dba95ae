/*
 * The keys under which a context holds its receiver and call-site items.
 */
package unnamed;

public enum ContextKey {
  RECEIVER,
  CALL_SITE
}
