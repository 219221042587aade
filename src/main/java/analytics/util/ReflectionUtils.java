/*
 * Probes for classes by name, so code can use libraries that may be missing from the classpath.
 */
package analytics.util;

public abstract class ReflectionUtils {

    /**
     * The class of that name, or null when it is absent or cannot be loaded. Never throws.
     */
    public static Class<?> loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (Throwable e) {
            return null;
        }
    }
}
