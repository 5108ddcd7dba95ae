/*
 * Loads a ClassModel for every class file in the given class path entries, entry by entry. A
 * folder is walked recursively, and anything else is opened as a jar. Each model records its entry
 * as its jar path and reads its methods only when asked.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Reads the class files of class path entries.
 */
public final class ScopeLoaderFactory {
  private final List<String> entries;

  public ScopeLoaderFactory(List<String> entries) {
    this.entries = entries;
  }

  public List<ClassModel> load() throws ClassHierarchyException {
    List<ClassModel> classes = new ArrayList<>();
    for (String entry : entries) {
      try {
        File file = new File(entry);
        if (file.isDirectory()) {
          List<Path> classFiles;
          try (Stream<Path> walk = Files.walk(file.toPath())) {
            // The walk is collected and closed before any file is read, so the stream is not held
            // open during reading.
            classFiles = walk.filter(p -> p.toString().endsWith(".class")).collect(Collectors.toList());
          }
          for (Path classFile : classFiles) {
            classes.add(LazyClassModel.read(Files.readAllBytes(classFile), entry));
          }
        } else {
          try (JarFile jar = new JarFile(file)) {
            Enumeration<JarEntry> jarEntries = jar.entries();
            while (jarEntries.hasMoreElements()) {
              JarEntry jarEntry = jarEntries.nextElement();
              // Class files under META-INF/ are skipped, such as the versioned copies in a
              // multi-release jar.
              if (jarEntry.getName().endsWith(".class") && !jarEntry.getName().startsWith("META-INF/")) {
                try (InputStream in = jar.getInputStream(jarEntry)) {
                  classes.add(LazyClassModel.read(in.readAllBytes(), entry));
                }
              }
            }
          }
        }
      } catch (IOException | RuntimeException e) {
        // Any failure, including a missing path or malformed class bytes, stops the whole load,
        // and classes already read are dropped.
        throw new ClassHierarchyException("Cannot read class path entry " + entry, e);
      }
    }
    return classes;
  }
}
