/*
 * Static helpers for a call-graph analysis, plus a context selector that gives call-site contexts
 * only to context-sensitive synthetic methods. Options decide which phases go into a nested
 * PhaseChain pipeline. The collection factories all return insertion-ordered maps and sets, and
 * the check helpers all throw UnreachableException. Stream, file and line reading rethrow
 * IOException unchecked through sneakyThrow. The memory-pressure cleanup reads the two static weak
 * references, so it does nothing until callers set them. The DependencyInfo accessors use
 * AnalysisInputs when it is present and fall back otherwise.
 */
package unnamed;

import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.whitesource.agent.api.model.AnalysisInputs;
import org.whitesource.agent.api.model.DependencyInfo;
import org.whitesource.agent.api.model.VulnerableEntity;
import org.whitesource.analysis.ar.nodes.ARType;

import whitesource.analysis.utils.ViaLogger;
import whitesource.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import whitesource.via.api.vulnerability.mapping.VulnerableElement;

@SuppressWarnings({"WeakerAccess", "unchecked"})
public final class AnalysisUtils implements ContextSelector {

  // Read only by releaseCaches; being weak, it never keeps the pool alive, and an unset or cleared
  // reference just skips the per-class cleanup.
  public static WeakReference<ClassPool> weakGraph;

  // Read by releaseCaches to clear the hierarchy cache groups; unset or cleared means that step is
  // skipped.
  public static WeakReference<ChaCache> weakChaCache;

  // Wraps from the tail outward, so the phases added last end up outermost, and TerminalPhase is
  // always the innermost tail. With both skip flags false and limit 3, the nesting lists Combined,
  // Outer, OuterFollowUp, ClassPoolLead, ClassPoolScan, ClassPool, Limited and then Terminal. A
  // limit of zero or less leaves out the limited phase.
  public static Phase buildPipeline(ClassPool pool, AnalysisOptions options, PhaseEnvironment environment) {
    if (options == null) throw new IllegalArgumentException("null options");
    Phase finalPhase = new TerminalPhase();
    if (options.phaseSettings.limit > 0) {
      finalPhase =
          new PhaseChain(
              new LimitedPhase(options, environment), finalPhase
          );
    }
    if (!options.phaseSettings.skipClassPoolPhases) {
      finalPhase =
          new PhaseChain(new ClassPoolLeadPhase(),
              new PhaseChain(
                  new PhaseChain(
                      new ClassPoolScanPhase(),
                      new ClassPoolPhase(pool)
                  ), finalPhase
              )
          );
    }
    if (!options.phaseSettings.skipOuterPhases) {
      finalPhase = new PhaseChain(new OuterPhase(), new PhaseChain(new OuterFollowUpPhase(), finalPhase));
    }
    // The combined phase is added only when both phase groups are present.
    if (!options.phaseSettings.skipClassPoolPhases && !options.phaseSettings.skipOuterPhases) {
      finalPhase = new PhaseChain(new CombinedPhase(), finalPhase);
    }
    return finalPhase;
  }

  // Only a synthetic callee whose contextSensitive flag is set gets a context, pairing the call
  // site with the caller's context; every other callee yields null. The cast relies on isSynthetic
  // implying SyntheticMethod.
  @Override
  public final Context resolveCallee(CallGraphNode caller, CallSiteRef site, MethodModel callee, InstanceKey[] instanceKeys) {
    if (callee == null) throw new IllegalArgumentException("callee is null");
    if (callee.isSynthetic() && (((SyntheticMethod) callee).contextSensitive))
      return new SiteContext(new SiteContextItem(site, caller.getContext()));
    return null;
  }

  @Override
  public final IntSet resolveDefault(CallGraphNode caller, CallSiteRef site) {
    return EmptyIntSet.INSTANCE;
  }

  // Position of successor in the node's successor order, compared by identity rather than equals.
  // With successors [a, b, c] and successor c, the loop returns 2; an absent successor throws
  // UnreachableException.
  public static <I, T> int indexOf(Graph<I, T> graph, T node, T successor) {
    int i = 0;
    for (Object ref : IteratorIterable.of(graph.getSuccessors(node))) {
      if (ref == successor) return i;
      ++i;
    }
    throw new UnreachableException();
  }

  // No receiver entry gives null. A class item or instance key gives its class, and any other item
  // kind throws through fail, so the final return is never reached.
  public static ClassModel ownerOf(Context context) {
    if (context == null) throw new IllegalArgumentException("c is null");
    ContextItem scope;
    if ((scope = context.get(ContextKey.RECEIVER)) == null) return null;
    if (scope instanceof ClassContextItem) {
      return ((ClassContextItem) scope).classModel;
    }
    if (scope instanceof InstanceKey) {
      return ((InstanceKey) scope).getClassModel();
    }
    fail("Unexpected: " + scope.getClass());
    return null;
  }

  // Returns a LinkedHashMap under the HashMap type so iteration follows insertion order; n is only
  // the initial capacity.
  public static <K, V> HashMap<K, V> newMapWithCapacity(int n) {
    return new LinkedHashMap<>(n);
  }

  public static <K, V> HashMap<K, V> copyMap(Map<K, V> t) {
    if (t == null) throw new IllegalArgumentException("null t");
    return new LinkedHashMap<>(t);
  }

  public static <T> HashSet<T> newSetWithCapacity(int i) {
    return new LinkedHashSet<>(i);
  }

  public static <T> HashSet<T> copySet(Collection<T> s) {
    if (s == null) throw new IllegalArgumentException("null s");
    return new LinkedHashSet<>(s);
  }

  // Failed checks throw the same unchecked UnreachableException that fail uses.
  public static void require(boolean condition, String message) {
    if (!condition) throw new UnreachableException(message);
  }

  public static void require(boolean condition) {
    if (!condition) throw new UnreachableException();
  }

  public static void fail(String message) {
    throw new UnreachableException(message);
  }

  public static <T> TrackedView<T> asTrackedView(TrackedView<T> that) {
    return new TrackedViewAdapter<>(that);
  }

  // Tracked views are tested first so they keep the tracking adapter; any other view gets the
  // plain forward adapter.
  public static <T> ForwardView<T> asView(ForwardView<T> that) {
    if (that instanceof TrackedView) {
      return new TrackedViewAdapter<>((TrackedView<T>) that);
    } else {
      return new ForwardViewAdapter<>(that);
    }
  }

  // Elements pass through the view's iterator; duplicates collapse and the first-seen order is
  // kept.
  public static <T> Set<T> toSet(ForwardView<T> forwardView, Collection<? extends T> toConvert) {
    if (toConvert == null) throw new IllegalArgumentException("C is null");
    Set<T> result = new LinkedHashSet<>();
    Iterator<T> iterator = iterate(forwardView, toConvert.iterator());
    while (iterator.hasNext()) {
      result.add(iterator.next());
    }
    return result;
  }

  public static <T> ViewIterator<T> iterate(ForwardView<T> forwardView, Iterator<? extends T> sourceIterator) {
    if (sourceIterator == null) throw new IllegalArgumentException("null ie");
    if (forwardView instanceof TrackedView) {
      return new TrackedViewIterator(((TrackedView<T>) forwardView), sourceIterator);
    } else {
      return new ForwardViewIterator(forwardView, sourceIterator);
    }
  }

  // Parallel bit count: each line adds neighbouring fields of width 1, 2, 4, 8 and then 16. For n
  // = 11 (1011), the first line gives 0110, which is fields 2 and 1, and the second gives 3. The
  // unsigned shifts make -1 count to 32.
  public static int bitCount(int n) {
    n = (n & 0x55555555) + ((n >>> 1) & 0x55555555);
    n = (n & 0x33333333) + ((n >>> 2) & 0x33333333);
    n = (n & 0x0f0f0f0f) + ((n >>> 4) & 0x0f0f0f0f);
    n = (n & 0x00ff00ff) + ((n >>> 8) & 0x00ff00ff);
    n = (n & 0x0000ffff) + ((n >>> 16) & 0x0000ffff);
    return n;
  }

  // Reads until the end of the stream. An IOException is rethrown unchecked.
  public static byte[] readAll(InputStream in) {
    if (in == null) throw new IllegalArgumentException("in == null");
    ByteArrayOutputStream fullBuffer = new ByteArrayOutputStream();
    try {
      byte[] buf = new byte[1024];
      int read;
      // Loops until read returns -1; the stream is not closed here.
      while ((read = in.read(buf)) != -1) {
        fullBuffer.write(buf, 0, read);
      }
    } catch (IOException e) {
      // sneakyThrow throws the IOException itself, and the throw statement only satisfies the
      // compiler.
      throw sneakyThrow(e);
    }
    return fullBuffer.toByteArray();
  }

  public static File writeAll(File file, InputStream... inputStreams) {
    // Creates or truncates the file and copies each stream in turn in 1 KB chunks, closing it.
    try (FileOutputStream fos = new FileOutputStream(file)) {
      byte[] buffer = new byte[1024];
      for (InputStream streamToMerge : inputStreams) {
        // Closes each input as soon as it has been copied, even if its read fails; the one buffer
        // is reused for every stream, and no streams gives an empty file.
        try (streamToMerge) {
          int bytesRead;
          while ((bytesRead = streamToMerge.read(buffer)) != -1) {
            fos.write(buffer, 0, bytesRead);
          }
        }
      }
    } catch (IOException e) {
      throw sneakyThrow(e);
    }
    return file;
  }

  // Log base 2 of 4096: n doubles 1, 2, 4 and so on until it reaches 4096 at i = 12, which is
  // returned. The bitCount check confirms a single set bit first.
  public static int computeShift() {
    if (!(bitCount(4096) == 1)) throw new IllegalArgumentException();
    int n = 1;
    for (int i = 0; i < 31; i++) {
      if (n == 4096) return i;
      n <<= 1;
    }
    throw new UnreachableException();
  }

  // Puts i in the upper 32 bits; for non-negative j the value is i * 2^32 + j, so packInts(1, 2)
  // is 4294967298.
  public static long packInts(int i, int j) {
    return (((long) i) << 32) | j;
  }

  // Returns the reference as a plain Object so callers hold an opaque handle that only softGet
  // reads.
  public static Object softRef(Object reference) {
    return new SoftReference<Object>(reference);
  }

  // A null handle or a cleared referent both give null; anything other than a SoftReference
  // throws.
  public static Object softGet(Object r) {
    if (r == null) return null;
    if (!(r instanceof SoftReference))
      throw new IllegalArgumentException("not ( " + "reference" + " instanceof " + java.lang.ref.SoftReference.class.getName() + " ) ");
    return ((SoftReference<Object>) r).get();
  }

  // The used fraction is measured against the heap currently allocated, not the maximum heap. With
  // total 200 MB and free 80 MB it is 0.6, which is at least 0.5, so caches are cleared; with free
  // 120 MB it is 0.4 and the method returns at once.
  public static void releaseCaches() {
    final boolean aggressiveCleanup;
    long allocatedMem = Runtime.getRuntime().totalMemory();
    long freeMem = Runtime.getRuntime().freeMemory();
    float percentageUsed = 1 - ((float) freeMem) / allocatedMem;
    aggressiveCleanup = percentageUsed >= 0.5f;
    if (!aggressiveCleanup) return;
    // The two references are checked independently, so the hierarchy caches are still cleared when
    // the pool is gone.
    ChaCache chaCache = weakChaCache == null ? null : weakChaCache.get();
    if (chaCache != null) {
      CacheGroup publicCache = chaCache.caches;
      publicCache.primary.clear();
      publicCache.secondary.clear();
    }
    ClassPool graph = weakGraph == null ? null : weakGraph.get();
    if (graph == null) return;
    // Lazy classes drop their own cache; for any other class, only the bodies cached on
    // CachedMethod instances are released.
    for (ClassModel node : graph) {
      if (node instanceof LazyClassModel) {
        ((LazyClassModel) node).clearCache();
      } else {
        for (MethodModel method : node.getMethods()) {
          if (method instanceof CachedMethod) {
            ((CachedMethod) method).cachedBody = null;
          }
        }
      }
    }
  }

  // Starts at s itself and walks up the parents, returning the first node whose names include
  // name; nodes with null names are passed over, and null comes back when none matches.
  public static NamedNode findOwnerWithName(NamedNode s, String name) {
    NamedNode currentNode = s;
    while (currentNode != null) {
      Set<String> allNames = currentNode.getNames();
      if (allNames != null && allNames.contains(name)) return currentNode;
      currentNode = currentNode.getParent();
    }
    return null;
  }

  // Presized to the exact combined size; list1's elements come before list2's.
  public static <T> List<T> concatLists(List<? extends T> list1, List<? extends T> list2) {
    List<T> list =
        Lists.newArrayListWithCapacity(list1.size() + list2.size());
    list.addAll(list1);
    list.addAll(list2);
    return list;
  }

  public static boolean isWindows() {
    return System.getProperty("os.name").toLowerCase().contains("win");
  }

  public static String canonicalPath(String path) {
    return canonicalPathOf(new File(path));
  }

  private static String canonicalPathOf(File file) {
    try {
      return file.getCanonicalPath();
    } catch (IOException ioe) {
      throw new RuntimeException("Couldn't get canonical path for: " + file.getPath());
    }
  }

  // Both arguments are evaluated before the choice, whichever OS is found.
  public static <T> T chooseByOs(T onWindows, T onUnix) {
    return isWindows() ?
        onWindows :
        onUnix;
  }

  // Same parent walk as findOwnerWithName, but it matches against each type's scope set.
  public static ARType findTypeWithScope(ARType type, String name) {
    ARType currentType = type;
    while (currentType != null) {
      Set<String> allNames = currentType.getScope();
      if (allNames != null && allNames.contains(name)) return currentType;
      currentType = currentType.getParent();
    }
    return null;
  }

  // The null check sits inside the try, so start and end are logged even for a null scope. Only
  // ClassHierarchyException dumps diagnostics and is wrapped in ChaFailure; the finally block logs
  // warnings and the end message on success and on failure.
  public static ClassHierarchy buildCha(AnalysisScope scope) {
    try {
      ViaLogger.getInstance().log("start making cha ... ");
      if (scope == null) throw new IllegalArgumentException("null scope");
      return new ClassHierarchy(scope, new ScopeLoaderFactory(scope.loaderSettings), null, new ConcurrentHashMap<>());
    } catch (ClassHierarchyException e) {
      ScopeDiagnostics.dump(scope);
      throw new ChaFailure("fail to make cha", e);
    } finally {
      logChaWarnings();
      ViaLogger.getInstance().log("end  making cha");
    }
  }

  // Gathers every pending hierarchy warning, one per line, and writes to the separate warnings
  // file only when at least one exists.
  private static void logChaWarnings() {
    Iterator<ChaWarning> warnings = ChaWarnings.iterator();
    StringBuilder alltheWarnings = new StringBuilder();
    while (warnings.hasNext()) {
      ChaWarning chaWarning = warnings.next();
      alltheWarnings.append("CHA warning: ")
          .append(chaWarning.getMessage())
          .append(System.lineSeparator());
    }
    String warnings2Log;
    if (!(warnings2Log = alltheWarnings.toString()).isEmpty()) {
      ViaLogger logger = ViaLogger.getInstance();
      logger.log("Warnings of building CHA are logged in cha_warnings.txt");
      logger.log(warnings2Log, "cha_warnings.txt");
    }
  }

  // An existing path is returned as it is, whether it is a file or a directory, and the result of
  // mkdirs is not checked.
  public static File ensureDirectory(String path) {
    File file = new File(path);
    if (!file.exists()) file.mkdirs();
    return file;
  }

  // Removes only CR, LF, tab and space, so "a b\tc\n" becomes "abc".
  public static String stripWhitespace(String input) {
    return input.replaceAll("[\r\n\t ]", "");
  }

  // Opens the canonical path; lines come back without terminators, and an empty file gives an
  // empty list.
  public static List<String> readLines(Path lineSeparators) {
    List<String> lines = new ArrayList<>();
    try (FileReader fileReader = new FileReader(lineSeparators.toFile().getCanonicalPath())) {
      try (BufferedReader reader = new BufferedReader(fileReader)) {
        String line;
        while ((line = reader.readLine()) != null) {
          lines.add(line);
        }
      }
    } catch (IOException e) {
      throw sneakyThrow(e);
    }
    return lines;
  }

  // Without analysis inputs, a new empty HashMap is returned.
  public static Map<String, String> modulePaths(DependencyInfo dependencyInfo) {
    AnalysisInputs analysisInputs;
    if ((analysisInputs = dependencyInfo.getAnalysisInputs()) != null) {
      return analysisInputs.getModulesToPaths();
    }
    return new HashMap<>();
  }

  // The artifact id from analysis inputs takes precedence over the dependency's own.
  public static String artifactIdOf(DependencyInfo dependencyInfo) {
    AnalysisInputs analysisInputs;
    if ((analysisInputs = dependencyInfo.getAnalysisInputs()) != null) {
      return analysisInputs.getEuaArtifactId();
    }
    return dependencyInfo.getArtifactId();
  }

  public static boolean isEmptyDependency(DependencyInfo dependencyInfo) {
    AnalysisInputs analysisInputs;
    if ((analysisInputs = dependencyInfo.getAnalysisInputs()) != null) {
      return analysisInputs.isEmptyDependency();
    }
    return false;
  }

  // Seed 133 and multiplier 23 fold thirteen fields in order, with null as 0 and optional as 1 or
  // 0. A null group id makes the first step 23 * 133 = 3059. Int overflow wraps, so the decimal
  // string may be negative.
  public static String dependencyHash(DependencyInfo dependencyInfo) {
    final int prime = 23;
    int result = 133;
    result = prime * result + ((dependencyInfo.getGroupId() == null) ? 0 : dependencyInfo.getGroupId().hashCode());
    result = prime * result + ((dependencyInfo.getArtifactId() == null) ? 0 : dependencyInfo.getArtifactId().hashCode());
    result = prime * result + ((dependencyInfo.getVersion() == null) ? 0 : dependencyInfo.getVersion().hashCode());
    result = prime * result + ((dependencyInfo.getType() == null) ? 0 : dependencyInfo.getType().hashCode());
    result = prime * result + ((dependencyInfo.getClassifier() == null) ? 0 : dependencyInfo.getClassifier().hashCode());
    result = prime * result + ((dependencyInfo.getScope() == null) ? 0 : dependencyInfo.getScope().hashCode());
    result = prime * result + ((dependencyInfo.getSha1() == null) ? 0 : dependencyInfo.getSha1().hashCode());
    result = prime * result + (dependencyInfo.isOptional() ? 1 : 0);
    result = prime * result + ((dependencyInfo.getFilename() == null) ? 0 : dependencyInfo.getFilename().hashCode());
    result = prime * result + ((dependencyInfo.getDependencyType() == null) ? 0 : dependencyInfo.getDependencyType().hashCode());
    result = prime * result + ((dependencyInfo.getSystemPath() == null) ? 0 : dependencyInfo.getSystemPath().hashCode());
    result = prime * result + ((dependencyInfo.getCommit() == null) ? 0 : dependencyInfo.getCommit().hashCode());
    result = prime * result + ((dependencyInfo.getAdditionalSha1() == null) ? 0 : dependencyInfo.getAdditionalSha1().hashCode());
    return String.valueOf(result);
  }

  // Does nothing unless both names are non-null; the old element is removed before the new one,
  // built with -1 for both numeric entity fields, is added.
  public static void replaceVulnerableElement(AnalysisLibVulnerability libVulnerability, String oldName, String newName) {
    if (oldName != null && newName != null) {
      libVulnerability.removeElementWithName(oldName);
      VulnerableEntity vulnerableEntity = new VulnerableEntity(newName, -1, -1);
      VulnerableElement element = new VulnerableElement(vulnerableEntity);
      libVulnerability.addElement(element);
    }
  }

  // Any Throwable from running the command gives null; otherwise the trimmed output is returned.
  public static String nodeVersion() {
    CommandRunner cmd = new CommandRunner(new String[]{"node", "--version"});
    try {
      cmd.run();
      return cmd.output.trim();
    } catch (Throwable e) {
      return null;
    }
  }

  // rethrows a checked exception without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // T is inferred as RuntimeException at call sites, so no throws clause is needed; the erased
    // cast lets the original checked exception propagate unchanged.
    throw (T) thrown;
  }

}
