package unnamed;

import java.io.File;
import java.io.IOException;

/**
 * Runs a JDK's jdeps with class-level dot output into a folder.
 */
public final class JdepsRunner {
  private final String jdeps;
  private final File dotsDir;

  private JdepsRunner(String jdeps, File dotsDir) {
    this.jdeps = jdeps;
    this.dotsDir = dotsDir;
  }

  public static JdepsRunner create(String javaHome, File dotsDir) {
    return new JdepsRunner(new File(new File(javaHome, "bin"), "jdeps").getPath(), dotsDir);
  }

  public void run(String sourceDir, String classPath) throws IOException, InterruptedException {
    new CommandRunner(new String[]{jdeps, "-verbose:class", "--dot-output", dotsDir.getPath(),
        "-cp", classPath, sourceDir}).run();
  }
}
