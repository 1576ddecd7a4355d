/*
 * Builds the one ModuleFactory when the JVM first initializes this holder class.
 */
package app.factory;

/**
 * Holds the single ModuleFactory handed out by ModuleFactory.getInstance().
 */
final class InstanceHolder {
    static final ModuleFactory INSTANCE = new ModuleFactory();
}
