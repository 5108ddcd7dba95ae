/*
 * Describes one class read from the class path: its names, its super types, where it came from,
 * and a method list that subclasses may replace.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A class of the class path: its name, its super types and the jar or folder it was read from.
 */
public class ClassModel {
  final String name;
  final String superName;
  final List<String> interfaces;
  final String jarPath;
  protected List<MethodModel> methods = new ArrayList<>();

  public ClassModel(String name, String superName, List<String> interfaces, String jarPath) {
    this.name = name;
    this.superName = superName;
    this.interfaces = interfaces;
    this.jarPath = jarPath;
  }

  public List<MethodModel> getMethods() {
    // Returns the list itself, so a caller's changes alter this class.
    return methods;
  }

  @Override
  public String toString() {
    // Gives the name followed by the jar path in parentheses.
    return name + " (" + jarPath + ")";
  }
}
