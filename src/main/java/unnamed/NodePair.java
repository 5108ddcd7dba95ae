/*
 * Pair of graph nodes with value equality: two pairs are equal when both left nodes and both right
 * nodes are equal by equals, in that order, with matching hash codes.
 */
package unnamed;

import java.util.Objects;

final class NodePair {

  GraphNode left, right;

  public NodePair(GraphNode left, GraphNode right) {
    this.left = left;
    this.right = right;
  }

  @Override
  public final boolean equals(Object other) {
    if (this == other) return true;
    if (other == null || getClass() != other.getClass()) return false;
    final NodePair that = (NodePair) other;
    return Objects.equals(this.left, that.left) && Objects.equals(this.right, that.right);
  }

  @Override
  public final int hashCode() {
    return Objects.hash(left, right);
  }

}
