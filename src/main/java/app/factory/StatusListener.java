package app.factory;

/**
 * Holds the single ModuleFactory handed out by ModuleFactory.getInstance().
 */
final class StatusListener {
    static final ModuleFactory INSTANCE = new ModuleFactory();
}
