/*
 * Builds a ClassModel from class file bytes with ASM. The class name, super class and interfaces
 * are read at construction; the method list is read only on the first getMethods call. The bytes
 * are kept so the list can be read again after clearCache.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * A class read from its class file bytes; its methods are parsed when first asked for.
 */
public final class LazyClassModel extends ClassModel {
  private final byte[] bytes;

  private LazyClassModel(ClassReader reader, byte[] bytes, String jarPath) {
    // ASM gives internal names such as "a/B", which become "a.B"; the super name stays null for a
    // class that has none.
    super(reader.getClassName().replace('/', '.'),
        reader.getSuperName() == null ? null : reader.getSuperName().replace('/', '.'),
        Arrays.stream(reader.getInterfaces()).map(i -> i.replace('/', '.')).toList(),
        jarPath);
    this.bytes = bytes;
    // Null marks the method list as not yet read.
    this.methods = null;
  }

  public static LazyClassModel read(byte[] bytes, String jarPath) {
    return new LazyClassModel(new ClassReader(bytes), bytes, jarPath);
  }

  @Override
  public List<MethodModel> getMethods() {
    if (methods == null) {
      List<MethodModel> parsed = new ArrayList<>();
      // SKIP_CODE leaves method bodies unread; returning null from visitMethod keeps only each
      // method's name and descriptor.
      new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
        @Override
        public MethodVisitor visitMethod(int access, String name, String descriptor, String signature,
                                         String[] exceptions) {
          parsed.add(new MethodModel(name, descriptor));
          return null;
        }
      }, ClassReader.SKIP_CODE);
      methods = parsed;
    }
    return methods;
  }

  /**
   * Drops the parsed methods; they are parsed again when next asked for.
   */
  public void clearCache() {
    methods = null;
  }
}
