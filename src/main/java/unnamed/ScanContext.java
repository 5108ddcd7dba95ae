/*
 * Immutable holder of the path to a scan's source DOT file.
 */
package unnamed;

/**
 * A scan of a project: source is the DOT file of its file dependency graph.
 */
public final class ScanContext {
  public final String source;

  public ScanContext(String source) {
    this.source = source;
  }
}
