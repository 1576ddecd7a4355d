package tasks;

import android.app.Activity;
import android.os.Handler;

/**
 * Stand-in for the Firebase task that a Remote Config fetch returns, which no registry serves
 * (package as this project's imports name it). Written from its one caller, BusConfigManager: the
 * task is complete when returned; a listener added with an Activity hears the result on that
 * Activity's main thread, after the current message.
 */
public class TaskResult {
    private final boolean successful;

    public TaskResult(boolean successful) {
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public TaskResult addCompleteListener(Activity activity, final StatusListener listener) {
        new Handler(activity.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(TaskResult.this);
            }
        });
        return this;
    }
}
