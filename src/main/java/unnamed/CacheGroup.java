/*
 * Two thread-safe maps, primary and secondary, shared as caches; like any ConcurrentHashMap,
 * neither accepts null keys or values.
 */
package unnamed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CacheGroup {
  public final Map<Object, Object> primary = new ConcurrentHashMap<>();
  public final Map<Object, Object> secondary = new ConcurrentHashMap<>();
}
