package unnamed;

import com.google.common.collect.Lists;

import java.util.Collection;

public class WrapperNode extends Node2 {
    public WrapperNode() {
    }

    public WrapperNode(Node2 child) {
        this.child = child;
    }

    Node2 child;

    @Override
    public final <T, R> T accept(NodeVisitor<T, R> visitor, R context) {
        return visitor.visit(this, context);
    }

    @Override
    public final Collection<Node2> getChildren() {
        // Returns a mutable one-element list; a null child is kept as a null element.
        return Lists.newArrayList(new Node2[]{child});
    }
}
