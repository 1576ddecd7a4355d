package tasks;

/**
 * Stand-in for the Firebase task completion listener, which no registry serves (package as this
 * project's imports name it). Written from its one caller, BusConfigManager.
 */
public interface StatusListener {
    void onComplete(TaskResult task);
}
