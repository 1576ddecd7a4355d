/*
 * Builds Session objects from five suppliers held by the factory. Each call to zzb pulls a fresh
 * value from every supplier, casts it to the expected type and passes the five values to create,
 * which calls the Session constructor directly. create can also be called on its own when the
 * arguments are already at hand.
 */
package app.factory;

import android.content.Context;
import android.content.pm.PackageInfo;

import app.config.SessionConfig;
import app.options.SessionOptions;

import com.google.android.gms.internal.ads.zzinw;
import com.google.android.gms.internal.ads.zziof;

public final class SessionFactory implements zzinw {
    private final zziof contextSupplier;

    private final zziof configSupplier;

    private final zziof packageSupplier;

    private final zziof nameSupplier;

    private final zziof optionsSupplier;

    /**
     * Private, so instances come only through of; the suppliers are stored as given and, being
     * final, are never replaced.
     */
    private SessionFactory(zziof contextSupplier, zziof configSupplier, zziof packageSupplier, zziof nameSupplier, zziof optionsSupplier) {
        this.contextSupplier = contextSupplier;
        this.configSupplier = configSupplier;
        this.packageSupplier = packageSupplier;
        this.nameSupplier = nameSupplier;
        this.optionsSupplier = optionsSupplier;
    }

    public static SessionFactory of(zziof contextSupplier, zziof configSupplier, zziof packageSupplier, zziof nameSupplier, zziof optionsSupplier) {
        return new SessionFactory(contextSupplier, configSupplier, packageSupplier, nameSupplier, optionsSupplier);
    }

    public static Session create(Context context, SessionConfig config, PackageInfo packageInfo, String sessionName, SessionOptions options) {
        return new Session(context, config, packageInfo, sessionName, options);
    }

    @Override
    public Session zzb() {
        // Suppliers are read in constructor order; a supplier that yields the wrong type makes its
        // cast throw ClassCastException before create runs.
        return create(
                (Context) contextSupplier.zzb(),
                (SessionConfig) configSupplier.zzb(),
                (PackageInfo) packageSupplier.zzb(),
                (String) nameSupplier.zzb(),
                (SessionOptions) optionsSupplier.zzb()
        );
    }
}
