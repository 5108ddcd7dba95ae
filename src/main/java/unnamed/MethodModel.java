package unnamed;

import org.objectweb.asm.Opcodes;

public class MethodModel {
  final String name;
  final String descriptor;
  private final int access;

  public MethodModel(String name, String descriptor, int access) {
    this.name = name;
    this.descriptor = descriptor;
    this.access = access;
  }

  public boolean isSynthetic() {
    return (access & Opcodes.ACC_SYNTHETIC) != 0;
  }

  @Override
  public String toString() {
    return name + descriptor;
  }
}
