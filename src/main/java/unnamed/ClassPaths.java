/*
 * Splits a class path on the platform separator and drops empty entries, so on Unix "a.jar::b"
 * gives [a.jar, b].
 */
package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class ClassPaths {
  /**
   * The non-empty entries of a class path, in order.
   */
  public static List<String> entries(String classPath) {
    List<String> entries = new ArrayList<>();
    for (String entry : classPath.split(File.pathSeparator)) {
      if (!entry.isEmpty()) {
        entries.add(entry);
      }
    }
    return entries;
  }
}
