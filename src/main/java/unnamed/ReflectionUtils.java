/*
 * Static helpers for reflection analysis. They test dot file and vertex names, check the "not
 * found" jar marker, and copy single class files out of jars or class directories into a per-jar
 * folder tree.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.io.FileUtils;

import whitesource.analysis.utils.ViaLogger;

public final class ReflectionUtils {

  private static final ViaLogger logger =
      ViaLogger.getInstance();

  /**
   * Copies the class files to locations below sourcePath.
   *
   * @param classes The classes to copy
   * @param sourcePath The directory to store the classes in
   */
  public static void copyClassFiles(Set<JarClassEntry> classes, final String sourcePath) {
    classes.forEach(
        v -> {
          // I/O errors are caught per class, so one bad entry is logged and the remaining classes
          // are still copied.
          try {
            final String path = v.jarPath;
            if (!fileExists(path)) {
              logger.warn("Invalid source path: " + path);
              return;
            }

            final String className = v.getClassName();
            // org.junit.Test becomes org/junit/Test.class, the layout used both in class
            // directories and inside jars.
            String entryName = className.replaceAll("\\.", "/") + ".class";
            if (new File(path).isDirectory()) {
              try (InputStream in = FileUtils.openInputStream(new File(path, entryName))) {
                writeStream(in, targetPath(entryName, path, sourcePath));
              }
            } else {
              try (JarFile jarFile = new JarFile(path)) {
                JarEntry jarEntry = jarFile.getJarEntry(entryName);
                if (jarEntry != null) {
                  writeStream(jarFile.getInputStream(jarEntry), targetPath(entryName, path, sourcePath));
                } else {
                  logger.warn(String.format("No jar entry found: sourcePath=%s, className=%s", path, entryName));
                }
              }
            }
          } catch (IOException e) {
            logger.warn(String.format("Failed to copy reflection class file: %s, %s", e.getMessage(), v));
          }
        });
  }

  private static void writeStream(InputStream in, Path target) throws IOException {
    Files.createDirectories(target.getParent());
    // Files.copy without options throws if the target already exists; that IOException reaches the
    // per-class handler in copyClassFiles and is logged.
    Files.copy(in, target);
  }

  private static Path targetPath(String className, String sourcePath, String target) {
    // Builds target/<jar or dir name>/<entry path>, e.g. /w/run_0 with /repo/junit.jar gives
    // /w/run_0/junit.jar/org/junit/Test.class, so same-named classes from different jars do not
    // collide.
    return Paths.get(target, new File(sourcePath).getName(), className);
  }

  public static boolean isResolved(String entry) {
    // Both null and the literal "not found" mean no jar is known for an entry.
    return entry != null && !entry.equals("not found");
  }

  public static boolean fileExists(String path) {
    return new File(path).exists();
  }

  public static boolean mentionsReflection(String vertexName) {
    // Plain substring test, so any name containing java.lang.reflect, such as a class inside that
    // package, matches.
    return vertexName.contains("java.lang.reflect");
  }

  public static boolean isUserMethod(String vertexName) {
    // Names with a parenthesis count as user methods unless they carry the JDK internal API
    // marker.
    return vertexName.contains("(") && !vertexName.contains("JDK internal API");
  }

  public static boolean isAnalyzableDot(String dotFile) {
    return !dotFile.endsWith("rt.jar.dot") && !dotFile.endsWith("summary.dot") && !dotFile.endsWith("jmod.dot");
  }

  public static boolean hasReflection(DependencyGraph graph) {
    return graph.vertexSet().stream().anyMatch(ReflectionUtils::isReflectionVertex);
  }

  private static boolean isReflectionVertex(GraphVertex vertex) {
    String name = vertex.name();
    return mentionsReflection(name);
  }
}
