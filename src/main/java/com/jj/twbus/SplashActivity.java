/*
 * Launch screen that seeds preferences, starts shared services and opens the home screen after a
 * short delay. Each launch resets the interstitial trigger counter to 0 and overwrites BUS_CONFIG
 * with built-in JSON that lists both brands and a minimum version, so HomeActivity always finds a
 * config until a fetch replaces it.
 */
package com.jj.twbus;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import prefs.AppPreferences;
import ads.AdManager;

public class SplashActivity extends AppCompatActivity {

    private static int splashDelay = 800;// time in milliseconds

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_view);
        AppPreferences.getPreferences(getApplicationContext()).edit().putInt("ORDER_VIEW_INTERSTITIAL_TRIGGER_COUNTER", 0).commit();
        AppPreferences.getPreferences(getApplicationContext()).edit().putString("BUS_CONFIG", "{\"supportBusList\":[\"kbus\",\"ubus\"], \"supportMinVersion\":\"1.5.0\"}").commit();

        AdManager.getInstance(getApplicationContext());
        FirebaseCrashlytics.getInstance();

        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                // Left during the delay (back pressed): the home screen is not opened.
                if (isFinishing()) return;
                Intent mainIntent = new Intent(SplashActivity.this, HomeActivity.class);
                startActivity(mainIntent);

                overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
                // finish removes the splash screen, so pressing back from the home screen does not
                // return here.
                finish();
            }
        }, splashDelay);
    }
}
