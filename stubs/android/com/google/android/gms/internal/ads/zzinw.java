// Stand-in for the factory interface of the Google Mobile Ads SDK's internal dependency
// injection (com.google.android.gms.internal.ads), which no registry serves. Written from its
// callers in app.factory: a factory is a provider whose zzb() gives the value it builds.
package com.google.android.gms.internal.ads;

public interface zzinw extends zziof {
}
