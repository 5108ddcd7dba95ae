/*
 * Call expression node that holds a callee, its argument nodes and the names of its keyword
 * arguments, the last read by Gson from "named_parameters". The two-argument constructor sets an
 * empty name list. The no-argument constructor leaves the fields unset. getChildren lists the
 * arguments first, then the callee.
 */
package unnamed;

import com.google.common.collect.Lists;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class CallNode extends Call {
  
  public CallNode() { }
  
  public CallNode(GraphNode callee, List<GraphNode> arguments) {
    this.arguments = arguments;
    this.callee = callee;
    this.namedParameters = Collections.emptyList();
  }

  public GraphNode callee;

  protected List<GraphNode> arguments;

  @SerializedName("named_parameters")
  List<String> namedParameters;

  public final List<GraphNode> getArguments() {
    return arguments;
  }

  /**
   * A fresh copy is returned, so callers may change it freely; namedParameters must be non-null,
   * or the ArrayList constructor throws.
   */
  public final List<String> copyNamedParameters() {
    return new ArrayList<>(namedParameters);
  }

  @Override
  public final <T, R> T accept(NodeVisitor<T, R> visitor, R context) {
    return visitor.visit(this, context);
  }
  
  @Override
  public Collection<GraphNode> getChildren() {
    ArrayList<GraphNode> children = Lists.newArrayList(arguments);
    children.add(callee);
    return children;
  }
}
