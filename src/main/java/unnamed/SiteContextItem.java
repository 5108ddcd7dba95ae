/*
 * Pairs a call site with the context of its caller, compared by value.
 */
package unnamed;

import java.util.Objects;

public final class SiteContextItem implements ContextItem {
  public final CallSiteRef site;
  public final Context callerContext;

  public SiteContextItem(CallSiteRef site, Context callerContext) {
    this.site = site;
    this.callerContext = callerContext;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof SiteContextItem)) return false;
    SiteContextItem other = (SiteContextItem) o;
    // site must not be null here, but callerContext may be. When callerContext is itself a
    // SiteContext, the comparison continues down the chain of callers.
    return site.equals(other.site) && Objects.equals(callerContext, other.callerContext);
  }

  @Override
  public int hashCode() {
    return Objects.hash(site, callerContext);
  }
}
