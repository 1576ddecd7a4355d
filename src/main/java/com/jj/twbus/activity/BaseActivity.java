/*
 * Base for activities that adds shared helpers on top of AppCompatActivity. onCreate fetches the
 * system audio manager, which lowerVolume and raiseVolume then use on the music stream.
 * attachAdView moves the ad manager's view into the subclass's adView container.
 * applyInsetsOnLayout enlarges the subclass's navigationView to clear a tall top system bar.
 * Subclasses assign navigationView and adView; those helpers only change the views when the fields
 * are set.
 */
package com.jj.twbus.activity;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.ads.AdView;

import ads.AdManager;
import app.fenrafen.ui.CancelTicketDialog;
import app.fenrafen.ui.ErrorDialog;
import app.util.DensityUtil;

public abstract class BaseActivity extends AppCompatActivity {
    public AdManager adManager;
    public AdView adView;

    protected ErrorDialog errorDialog;
    protected CancelTicketDialog cancelTicketDialog;
    protected void attachAdView(Context applicationContext) {
        // Created lazily, so a subclass that has already set adManager keeps its own instance.
        if(adManager == null)
            adManager = AdManager.getInstance(applicationContext);


        View view = adManager.getView();
        if(view == null)
            return;
        // A view can have only one parent, so it is detached from any earlier container first;
        // addView would otherwise throw.
        if(view.getParent()!=null) {
            ((ViewGroup)view.getParent()).removeView(view);
        }
        if(adView != null)
            adView.addView(view);
    }


    protected void applyInsetsOnLayout() {
        final View rootView = findViewById(android.R.id.content);

        // Posting defers the work until the root is attached and laid out, so root insets and the
        // bar's measured height are available.
        rootView.post(() -> applyNavigationInsets(rootView));
    }

    /**
     * 依系統列頂部 inset 加高導覽列並增加其上方間距。
     */
    private void applyNavigationInsets(View rootView) {
        WindowInsets insets = rootView.getRootWindowInsets();
        // Null when the view is not attached to a window; the bar is then left unchanged.
        if (insets == null) return;

        WindowInsetsCompat insetsCompat = WindowInsetsCompat.toWindowInsetsCompat(insets);
        int topInset = insetsCompat.getInsets(WindowInsetsCompat.Type.systemBars()).top;
        // Working in dp lets the 32 dp threshold below behave the same on any screen density.
        int topInsetsDp = DensityUtil.toDp(this, topInset);

        int marginDp = 16;
        // For example, a 40 dp top inset gives marginTop 56. The bar's height grows by 56 dp and its
        // top padding becomes 56 dp.
        int marginTop = topInsetsDp + marginDp;
        // Height and padding are in pixels, so the margin is turned into pixels.
        marginTop = DensityUtil.dpToPx(this, marginTop);

        View navBar = navigationView;
        // Only insets over 32 dp change the bar; a 24 dp inset leaves it as laid out.
        if (navBar != null && topInsetsDp > 32) {
            int height = navBar.getHeight();
            ViewGroup.LayoutParams params = navBar.getLayoutParams();
            params.height = height + marginTop;
            navBar.setLayoutParams(params);

            navBar.setPadding(
                    navBar.getPaddingLeft(),
                    marginTop,
                    navBar.getPaddingRight(),
                    navBar.getPaddingBottom()
            );
        }
    }
    public View navigationView;

    private AudioManager audioManager;

    private void initAudioManager() {
        audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    private void initExtras() {

    }

    protected void lowerVolume(){
        // Requires onCreate to have run, since audioManager is only set there.
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, -100, 0);
    }

    protected void raiseVolume(){
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, 100, 0);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initAudioManager();
        initExtras();

    }


}
