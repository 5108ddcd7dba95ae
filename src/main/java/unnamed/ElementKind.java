package unnamed;

public enum ElementKind {
  Function,
  Class,
  Global
}
