/*
 * Fills the pool with the loaders' classes after clearing earlier warnings. It then records one
 * warning for each super class outside java.* that the pool can't find.
 */
package unnamed;

import java.util.Map;

/**
 * The class pool of a scope, checked for super types that the scope lacks.
 */
public final class ClassHierarchy extends ClassPool {
  public ClassHierarchy(AnalysisScope scope, ScopeLoaderFactory loaders, Object progress,
                        Map<String, ClassModel> classes) throws ClassHierarchyException {
    super(classes);
    ChaWarnings.clear();
    for (ClassModel model : loaders.load()) {
      // add keeps the first class for each descriptor, so a later duplicate is ignored.
      add(model);
    }
    for (ClassModel model : this) {
      if (model.superName != null && !model.superName.startsWith("java.")
          && ClassLookup.lookupClass(this, model.superName) == null) {
        ChaWarnings.add(new ChaWarning("missing super class " + model.superName + " of " + model.name));
      }
    }
  }
}
