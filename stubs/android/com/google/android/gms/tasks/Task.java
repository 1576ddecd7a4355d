package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;

/**
 * Stand-in for the Google Play services task that a Remote Config fetch returns. Written from its
 * one caller, BusConfigManager: the task is complete when returned; a listener added with an
 * Activity hears the result on that Activity's main thread, after the current message.
 */
public class Task {
    private final boolean successful;

    public Task(boolean successful) {
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public Task addOnCompleteListener(Activity activity, final OnCompleteListener listener) {
        new Handler(activity.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }
}
