/*
 * Builds and runs one jdeps command with class-level verbose output and DOT files written into
 * dotsDir. The command uses classPath as the class path and takes every subfolder of sourceDir as
 * an input. create looks for jdeps in the bin folder of the given Java home, and run starts it
 * through CommandRunner.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

  /**
   * Each jar folder under sourceDir is an input of its own, so its dot is named after that jar.
   */
  public void run(String sourceDir, String classPath) throws IOException, InterruptedException {
    List<String> command = new ArrayList<>(List.of(jdeps, "-verbose:class", "--dot-output", dotsDir.getPath(),
        "-cp", classPath));
    File[] jars = new File(sourceDir).listFiles(File::isDirectory);
    // Sorting fixes the order of the inputs on the command line, and so the order in which they
    // are processed.
    Arrays.sort(jars);
    Arrays.stream(jars).map(File::getPath).forEach(command::add);
    new CommandRunner(command.toArray(new String[0])).run();
  }
}
