/*
 * Checks that SessionFactory.of fills a Session's five fields from five zziof providers matched by
 * position (context, config, package info, name, options), that every zzb call builds a new
 * Session, and that the static create does the same from plain values. Because matching is by
 * position only, swapped providers still compile and fail only when a Session is built.
 */
package app.factory;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.pm.PackageInfo;
import app.config.SessionConfig;
import app.options.SessionOptions;
import com.google.android.gms.internal.ads.zziof;
import org.junit.Test;

public class SessionFactoryTest {

    /**
     * Wraps a fixed value, null included, as a zziof whose zzb returns it, so each input to the
     * factory is fully controlled.
     */
    private static zziof provider(final Object value) {
        return new zziof() {
            @Override
            public Object zzb() {
                return value;
            }
        };
    }

    private final SessionConfig config = new SessionConfig();
    private final PackageInfo packageInfo = new PackageInfo();
    private final SessionOptions options = new SessionOptions();

    @Test
    public void zzbBuildsSessionFromProvidersInOrder() {
        SessionFactory factory = SessionFactory.of(provider(null), provider(config),
                provider(packageInfo), provider("name"), provider(options));
        Session session = factory.zzb();
        // A null context is passed through into the Session rather than rejected.
        assertNull(session.context);
        assertSame(config, session.config);
        assertSame(packageInfo, session.packageInfo);
        assertSame("name", session.sessionName);
        assertSame(options, session.options);
        assertNotSame(session, factory.zzb());
        assertSame(options, SessionFactory.create(null, config, packageInfo, "n", options).options);
    }

    @Test(expected = ClassCastException.class)
    public void zzbFailsOnWrongType() {
        // Config and options are swapped here; the wrong types surface as a ClassCastException
        // once a Session is built.
        SessionFactory.of(provider(null), provider(options), provider(packageInfo),
                provider("name"), provider(config)).zzb();
    }
}
