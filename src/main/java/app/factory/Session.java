/*
 * Bundles a context, config, package info, session name and options into one value whose fields
 * can't be reassigned. The constructor copies each argument into a public final field without any
 * checks, so nulls pass through unchanged.
 */
package app.factory;

import android.content.Context;
import android.content.pm.PackageInfo;

import app.config.SessionConfig;
import app.options.SessionOptions;

public final class Session {
    public final Context context;
    public final SessionConfig config;
    public final PackageInfo packageInfo;
    public final String sessionName;
    public final SessionOptions options;

    public Session(Context context, SessionConfig config, PackageInfo packageInfo, String sessionName, SessionOptions options) {
        this.context = context;
        this.config = config;
        this.packageInfo = packageInfo;
        this.sessionName = sessionName;
        this.options = options;
    }
}
