/*
 * A Plugin whose run does nothing, a class Loader can be given by name.
 */
package impl;
public class B implements api.Plugin { public void run() {} }
