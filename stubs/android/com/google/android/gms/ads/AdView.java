package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the Google Mobile Ads banner view, which no registry serves. Written from this
 * project's callers (the layouts, BaseActivity, HomeActivity, ads.AdManager): a view group that
 * shows a plain grey placeholder. The stand-in ad service has no fill, so no ad ever loads.
 */
public class AdView extends FrameLayout {

    public AdView(Context context) {
        this(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
        // the height of a standard banner
        setMinimumHeight(Math.round(50 * context.getResources().getDisplayMetrics().density));
    }

    /**
     * Asks the ad service for an ad. The stand-in service has no fill: the answer is always false
     * and the placeholder stays.
     */
    public boolean loadAd() {
        // Unlike the Google Mobile Ads AdView, whose loadAd takes an AdRequest and returns
        // nothing, this one takes nothing and returns false.
        return false;
    }

    /** Lets go of the views put in it (such as the shared banner). */
    public void destroy() {
        removeAllViews();
    }

    /** The placeholder runs nothing, so there is nothing to pause. */
    public void pause() {
    }

    /** Nothing was paused. */
    public void resume() {
    }
}
