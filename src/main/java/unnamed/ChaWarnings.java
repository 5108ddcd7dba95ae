/*
 * Keeps one process-wide list of warnings; every access is synchronized on the class.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Warnings of the last class hierarchy built.
 */
public final class ChaWarnings {
  private static final List<ChaWarning> warnings = new ArrayList<>();

  static synchronized void clear() {
    warnings.clear();
  }

  static synchronized void add(ChaWarning warning) {
    warnings.add(warning);
  }

  public static synchronized Iterator<ChaWarning> iterator() {
    // Iterates over a snapshot, so warnings added or cleared later don't disturb a loop already
    // running.
    return new ArrayList<>(warnings).iterator();
  }
}
