/*
 * Finds, for each reflection entry, the classes on a class path that subclass or implement it.
 * resolve first keeps only the pool models whose jar is on the class path. It then tests each kept
 * model with isSubType, which climbs super classes and interfaces through the pool.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Finds the classes of a class path that extend or implement classes reached by reflection.
 */
public final class ReflectionResolver {
  private final ClassPool classPool;

  public ReflectionResolver(ClassPool classPool) {
    this.classPool = classPool;
  }

  /**
   * For each entry whose class is in the pool, the pool's classes on classPath that are its sub
   * types, each with its jar ("not found" where none). Other entries are left out.
   */
  public Map<JarClassEntry, Set<JarClassEntry>> resolve(Set<JarClassEntry> entries, String classPath) {
    // Paths are compared in canonical form, so two spellings of the same jar match.
    Set<String> jars = ClassPaths.entries(classPath).stream()
        .map(AnalysisUtils::canonicalPath).collect(Collectors.toSet());
    List<ClassModel> onClassPath = new ArrayList<>();
    for (ClassModel model : classPool) {
      // A model with no jar path is always kept.
      if (model.jarPath == null || jars.contains(AnalysisUtils.canonicalPath(model.jarPath))) {
        onClassPath.add(model);
      }
    }
    Map<JarClassEntry, Set<JarClassEntry>> result = new HashMap<>();
    for (JarClassEntry entry : entries) {
      if (ClassLookup.lookupClass(classPool, entry.getClassName()) == null) {
        continue;
      }
      Set<JarClassEntry> subTypes = new HashSet<>();
      for (ClassModel model : onClassPath) {
        // The entry's own class is left out, and each test starts with a fresh seen set.
        if (!model.name.equals(entry.getClassName()) && isSubType(model, entry.getClassName(), new HashSet<>())) {
          subTypes.add(new JarClassEntry(model.jarPath == null ? "not found" : model.jarPath, model.name));
        }
      }
      result.put(entry, subTypes);
    }
    return result;
  }

  private boolean isSubType(ClassModel model, String superType, Set<String> seen) {
    if (model == null || !seen.add(model.name)) {
      return false;
    }
    Set<String> supers = new HashSet<>(model.interfaces);
    if (model.superName != null) {
      supers.add(model.superName);
    }
    if (supers.contains(superType)) {
      return true;
    }
    return supers.stream().anyMatch(s -> isSubType(ClassLookup.lookupClass(classPool, s), superType, seen));
  }
}
