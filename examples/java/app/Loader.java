/*
 * Loads the class named by the first argument, makes an instance with its no-argument constructor,
 * casts it to Plugin, and calls run through reflection.
 */
package app;
import api.Plugin;
import java.lang.reflect.Method;
public class Loader {
  public static void main(String[] a) throws Exception {
    Plugin p = (Plugin) Class.forName(a[0]).getDeclaredConstructor().newInstance();
    Method m = Plugin.class.getMethod("run");
    m.invoke(p);
  }
}
