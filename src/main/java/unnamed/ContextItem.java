/*
 * A marker type for values stored in an analysis context.
 */
package unnamed;

public interface ContextItem {
}
