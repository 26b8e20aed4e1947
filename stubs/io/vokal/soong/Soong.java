// Stand-in for the model registry io.vokal.soong.Soong: records the registered classes.
package io.vokal.soong;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the set of registered model classes.
 */
public class Soong {

    private static final Set<Class<?>> sRegistered = Collections.synchronizedSet(new HashSet<>());

    /**
     * Registers model classes.
     */
    public static void register(Class<?>... classes) {
        Collections.addAll(sRegistered, classes);
    }

    /**
     * @return whether the class was registered
     */
    public static boolean isRegistered(Class<?> type) {
        return sRegistered.contains(type);
    }
}
