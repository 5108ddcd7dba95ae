/*
 * Value type pairing a class name with the jar or directory it came from. Equality and hashing use
 * both fields, and jarPath stays writable so it can be filled in after creation.
 */
package unnamed;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

public final class JarClassEntry {
  // path of the jar or directory containing the class
  String jarPath;
  // fully qualified classname, e.g. org.junit.Test
  private final String className;

  public JarClassEntry(final String jarPath, final String className) {
    this.jarPath = jarPath;
    this.className = className;
  }

  public final String getClassName() {
    return className;
  }

  /**
   * Absolute paths shrink to their last component and other paths are returned whole:
   * /repo/lib/junit.jar gives junit.jar, while lib/junit.jar comes back unchanged.
   */
  public final String getJarName() {
    Path p;
    if ((p = Paths.get(jarPath)).isAbsolute()) {
      return p.getFileName().toString();
    } else {
      return jarPath;
    }
  }

  @Override
  public final boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final JarClassEntry df = (JarClassEntry) o;
    return Objects.equals(className, df.className) && Objects.equals(jarPath, df.jarPath);
  }

  @Override
  public final int hashCode() {
    // jarPath is part of the hash, so reassigning it changes the hash of an entry already stored
    // in a hash-based set or map.
    return Objects.hash(className, jarPath);
  }

  @Override
  public final String toString() {
    return "JarClassEntry{" + "jarPath='" + jarPath + '\'' + ", className='" + className + '\'' + '}';
  }
}
