/*
 * The kinds a CodeElement can have: Function or Global.
 */
package unnamed;

public enum ElementKind {
  Function,
  Global
}
