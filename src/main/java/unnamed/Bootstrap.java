/*
 * A warm-up hook whose body is empty, so calling it has no effect.
 */
package unnamed;

/**
 * One-time set up before the first solver runs. Nothing needs preparing in this build: the node
 * classes load on first use.
 */
final class Bootstrap {
    static void warmUp() {
    }
}
