/*
 * A value type naming a code element by file, kind and name. The name may be null, and elements
 * with equal fields are equal and hash alike.
 */
package unnamed;

import java.nio.file.Path;
import java.util.Objects;

/**
 * A code element of a file, as a vertex of a checker's scope graph.
 */
public final class CodeElement {
  public final Path file;
  public final ElementKind kind;
  public final String name;

  public CodeElement(Path file, ElementKind kind, String name) {
    this.file = file;
    this.kind = kind;
    this.name = name;
  }

  @Override
  public boolean equals(Object o) {
    // The instanceof test also rejects null, so equals(null) is false.
    if (!(o instanceof CodeElement)) return false;
    CodeElement other = (CodeElement) o;
    return file.equals(other.file) && kind == other.kind && Objects.equals(name, other.name);
  }

  @Override
  public int hashCode() {
    return Objects.hash(file, kind, name);
  }

  @Override
  public String toString() {
    return kind + " " + name + " in " + file;
  }
}
