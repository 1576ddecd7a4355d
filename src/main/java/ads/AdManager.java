/*
 * Keeps a single process-wide AdManager that owns one AdView and moves it from screen to screen
 * instead of making a new banner each time. Load results and interstitial closes are posted to the
 * main looper. They read the listener only when they run, so whichever listener was set last
 * receives them. A screen must call setAdListener before loadBanner or showInterstitial for its
 * own callbacks to arrive.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

/**
 * Holds one banner shared by every screen, and the interstitial. A screen puts the banner into
 * its own AdView (BaseActivity.attachAdView through getView, or setupBanner) and sets the listener
 * that hears the ad events; a screen that waits for an interstitial sets its own listener first.
 */
public class AdManager {
    private static AdManager instance;

    private final AdView bannerView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdEventListener listener;
    private boolean bannerLoaded;

    /**
     * Synchronized so two first calls cannot build two managers; the banner is created on the
     * application context, not on the calling activity.
     */
    public static synchronized AdManager getInstance(Context context) {
        if (instance == null)
            instance = new AdManager(context.getApplicationContext());
        return instance;
    }

    private AdManager(Context context) {
        bannerView = new AdView(context);
    }

    public View getView() {
        return bannerView;
    }

    /**
     * Puts the shared banner into the screen's AdView, taking it out of the previous screen's, and
     * loads it while it has no ad.
     */
    public void setupBanner(AdView adView) {
        // A view can have only one parent, so the banner is detached from the previous screen's
        // container before it is added; when it already sits in adView, nothing moves.
        if (bannerView.getParent() != adView) {
            if (bannerView.getParent() != null)
                ((ViewGroup) bannerView.getParent()).removeView(bannerView);
            adView.addView(bannerView);
        }
        // A failed load leaves bannerLoaded false, so every later setupBanner tries again.
        if (!bannerLoaded)
            loadBanner();
    }

    /** Asks for a banner ad; the listener hears onAdLoaded or onAdFailed after the current message. */
    public void loadBanner() {
        bannerLoaded = bannerView.loadAd();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Both bannerLoaded and listener are read when the message runs, not when
                // loadBanner was called.
                if (listener == null)
                    return;
                if (bannerLoaded)
                    listener.onAdLoaded();
                else
                    listener.onAdFailed();
            }
        });
    }

    public void setAdListener(AdEventListener listener) {
        this.listener = listener;
    }

    /** The ad service behind this (a stand-in) has no fill, so no interstitial is ever loaded. */
    public boolean isInterstitialReady() {
        return false;
    }

    /**
     * Shows the interstitial over the activity. None is ever ready (no fill), so there is nothing
     * to show: the listener hears onAdClosed after the current message, and a screen that waits
     * for the ad to close goes on.
     */
    public void showInterstitial(Activity activity) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onAdClosed();
            }
        });
    }
}
