/*
 * Caches one Logger per class, keyed by identity, and creates it on first request.
 */
package church.compiler.util;

import java.util.IdentityHashMap;
import java.util.Map;

public class LogManager {
    private static Map<Class, Logger> INSTANCES = new IdentityHashMap();

    public static Logger getLogger(Class c) {
        return INSTANCES.computeIfAbsent(c, Logger::new);
    }
}
