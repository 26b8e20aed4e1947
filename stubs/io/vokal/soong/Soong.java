// Stand-in for the model registry io.vokal.soong.Soong: the SDK registers its model classes and
// reads nothing back, so registering does nothing here.
package io.vokal.soong;

/**
 * The model registry.
 */
public class Soong {

    /**
     * Registers model classes.
     */
    public static void register(Class<?>... classes) {
    }
}
