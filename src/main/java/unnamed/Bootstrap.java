package unnamed;

/**
 * One-time set up before the first solver runs.
 */
final class Bootstrap {
    private static volatile boolean warm;

    /**
     * Loads the node classes the solver switches on, once per process.
     */
    static void warmUp() {
        if (warm) return;
        for (Class<?> kind : new Class<?>[]{CallNode.class, FileInvocation.class, RefTarget.class,
                CallSite.class, JoinNode.class, Wrapper.class, TypeAnalysisSnapshot.class}) {
            kind.getName();
        }
        warm = true;
    }
}
