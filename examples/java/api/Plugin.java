/*
 * A single no-argument entry point that Loader calls reflectively.
 */
package api;
public interface Plugin { void run(); }
