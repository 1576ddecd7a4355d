// Stand-in for the provider interface of the Google Mobile Ads SDK's internal dependency
// injection (com.google.android.gms.internal.ads), which no registry serves. Written from its
// callers in app.factory: a provider hands out a value with zzb().
package com.google.android.gms.internal.ads;

public interface zziof {

    Object zzb();
}
