/*
 * Visitor that adds every name collectNames finds in a scope to that scope.
 */
package unnamed;

public final class ChildWalker extends DependencyVisitor {

  @Override
  protected final void collectImports(NamedNode scope) {
    collectNames(scope).forEach(scope::addName);
  }
}
