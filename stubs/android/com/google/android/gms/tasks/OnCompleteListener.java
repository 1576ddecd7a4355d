package com.google.android.gms.tasks;

/**
 * Stand-in for the Google Play services task completion listener. Written from its one caller,
 * BusConfigManager.
 */
public interface OnCompleteListener {
    void onComplete(Task task);
}
