/*
 * Callback contract AdManager uses to report when an ad loads, fails, opens or closes.
 */
package ads;

/**
 * The four ad events AdManager passes on, for the shared banner and the interstitial alike. They
 * arrive on the main thread, at the listener set last.
 */
public interface AdEventListener {
    void onAdLoaded();

    void onAdFailed();

    void onAdOpened();

    void onAdClosed();
}
