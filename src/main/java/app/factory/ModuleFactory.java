/*
 * Supplies Module objects through the zzinw interface: zzb delegates to createModule, which builds
 * a new Module on every call.
 */
package app.factory;

import com.google.android.gms.internal.ads.zzinw;

public final class ModuleFactory implements zzinw {

    @Override
    public Module zzb() {
        return createModule();
    }

    public static ModuleFactory getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public static Module createModule() {
        return new Module();
    }
}
