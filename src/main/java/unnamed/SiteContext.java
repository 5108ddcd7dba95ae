/*
 * A context that answers only the call-site key and takes its equality from its item.
 */
package unnamed;

/**
 * Context of one call site in one caller context.
 */
public final class SiteContext implements Context {
  private final SiteContextItem item;

  public SiteContext(SiteContextItem item) {
    this.item = item;
  }

  @Override
  public ContextItem get(ContextKey key) {
    // Every other key gives null.
    return key == ContextKey.CALL_SITE ? item : null;
  }

  @Override
  public boolean equals(Object o) {
    // Two contexts over equal items are equal, so they can share a hash map entry.
    return o instanceof SiteContext && item.equals(((SiteContext) o).item);
  }

  @Override
  public int hashCode() {
    return item.hashCode();
  }
}
