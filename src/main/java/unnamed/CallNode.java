package unnamed;

import com.google.common.collect.Lists;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class CallNode extends Call {
  
  public CallNode() { }
  
  public CallNode(Node2 callee, List<Node2> arguments) {
    this.arguments = arguments;
    this.callee = callee;
    // Starts with no named parameters. The no-argument constructor leaves the list to
    // deserialization, and copyNamedParameters needs it non-null.
    this.namedParameters = Collections.emptyList();
  }

  public Node2 callee;

  protected List<Node2> arguments;

  @SerializedName("named_parameters")
  List<String> namedParameters;

  public final List<Node2> getArguments() {
    return arguments;
  }

  public final List<String> copyNamedParameters() {
    // Returns a fresh list, so callers can change it without touching the node.
    return new ArrayList<>(namedParameters);
  }

  @Override
  public final <T, R> T accept(NodeVisitor<T, R> visitor, R context) {
    return visitor.visit(this, context);
  }
  
  @Override
  public Collection<Node2> getChildren() {
    // Arguments come first and the callee last.
    ArrayList<Node2> children = Lists.newArrayList(arguments);
    children.add(callee);
    return children;
  }
}
