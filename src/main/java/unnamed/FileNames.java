/*
 * Gives a file's absolute path, with a relative file resolved against the working directory.
 */
package unnamed;

import java.io.File;

public final class FileNames {
  public static String pathOf(File file) {
    return file.getAbsolutePath();
  }
}
