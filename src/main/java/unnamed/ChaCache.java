/*
 * Gives each class hierarchy its own pair of lookup cache maps.
 */
package unnamed;

/**
 * Lookup caches of a class hierarchy.
 */
public final class ChaCache {
  public final CacheGroup caches = new CacheGroup();
}
