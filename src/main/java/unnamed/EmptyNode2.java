package unnamed;

public final class EmptyNode2 extends Expression {
}
