package unnamed;

public final class SiteContextItem implements ContextItem {
  public final CallSiteRef site;
  public final Context callerContext;

  public SiteContextItem(CallSiteRef site, Context callerContext) {
    this.site = site;
    this.callerContext = callerContext;
  }
}
