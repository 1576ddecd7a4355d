/*
 * Home screen that offers booking for two bus brands and the booking records through a list, plus
 * a settings button, a banner ad and a rating prompt. onCreate builds the views, then checks the
 * saved bus config through BusConfigManager; if this app version is below the minimum, it shows a
 * dialog that leads to the store page. Each onResume asks BusConfigManager to fetch remote config,
 * and each list click reads the supported brands again. A brand that is not supported goes to an
 * external booking page instead of the in-app order screen.
 */
package com.jj.twbus;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.booking.model.BusBrand;
import app.fenrafen.ui.ErrorDialog;
import app.ticket.HomeListAdapter;
import rating.RatingDialog;
import com.google.android.gms.ads.AdView;
import com.jj.twbus.Firebase.BusConfigManager;
import com.jj.twbus.activity.BaseActivity;
import com.jj.twbus.activity.OrderViewActivityUBusV2;
import com.jj.twbus.activity.RecordViewActivityV2;
import com.jj.twbus.activity.SettingViewActivity;
import com.jj.twbus.view.CustomButtom;
import ads.AdEventListener;
import ads.AdManager;
import callback.CloudStatusCallback;
import ticket.booking.BookingStatus;

import java.util.ArrayList;

public class HomeActivity  extends BaseActivity {
    private TextView titleText;
    private CustomButtom rightButton;
    private CustomButtom leftButton;
    private ListView listView;

    private BusBrand busType;

    private String version;

    /**
     * listView must be assigned before setupListClicks, which uses it to register the click
     * handler.
     */
    private void initList(){
        listView = findViewById(R.id.homeListView);
        HomeListAdapter homeListAdapter = new HomeListAdapter(this);
        listView.setAdapter(homeListAdapter);
        setupListClicks();
    }

    private void initNavigation(){
        navigationView = findViewById(R.id.baseActionNavigationView);
        titleText = findViewById(R.id.naviTitleText);
        titleText.setText(getResources().getText(R.string.TWBus));
        titleText.setTextSize(20);

        leftButton = findViewById(R.id.naviLeftBtn);
        leftButton.setEnabled(false);
        rightButton = findViewById(R.id.naviRightBtn);
        // The settings icon is scaled to a fixed 50x50 pixels without filtering, whatever the
        // screen density.
        Bitmap srcBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.navi_setting);
        Bitmap destBitmap = Bitmap.createScaledBitmap(srcBitmap, 50, 50, false);
        rightButton.setImageBitmap(destBitmap );
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent();
                it.setClass(HomeActivity.this, SettingViewActivity.class);
                startActivity(it);
                overridePendingTransition(R.anim.horizon_slide_in_left,R.anim.horizon_slide_in_right);
            }
        });
    }

    /**
     * Navigation and list are built before the rating dialog is requested, and showRatingDialog
     * runs on every onCreate.
     */
    private void initViews(){
        initNavigation();
        initList();

        //show rating dialog
        showRatingDialog();
    }

    private void showRatingDialog(){
        RatingDialog ratingDialog = new RatingDialog.RatingDialogBuilder(this)
                .setThreshold(10)
                .setTitle(getString(R.string.rating_msg))
                .setLaterText(getString(R.string.remind_later_msg))
                .setNeverText(getString(R.string.never_msg))
                .setOnSubmitListener(new RatingDialog.RatingDialogBuilder.RatingSubmitListener() {
                    @Override
                    public void onSubmit(RatingDialog dialog, float rating, boolean commentSkipped) {
                        dialog.dismiss();
                        // Ratings above 3, such as 3.5 or 4, open the store page; 3 or lower shows
                        // the sorry toast.
                        if(rating > 3) {
                            openAppStorePage();
                        }else{
                            Toast.makeText(HomeActivity.this, R.string.sorry_rating_msg, Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setOnLaterListener(new RatingDialog.RatingDialogBuilder.RatingLaterListener() {
                    @Override
                    public void onLater(RatingDialog dialog, float rating, boolean commentSkipped) {
                        dialog.dismiss();
                    }
                })
                .setOnRatingChangedListener(new RatingDialog.RatingDialogBuilder.RatingChangedListener() {
                    @Override
                    public void onRatingChanged(float rating, boolean commentSkipped) {

                    }
                })
                .setOnNeverAskListener(new RatingDialog.RatingDialogBuilder.NeverAskListener() {
                    @Override
                    public void onNeverAsk(String s) {
                    }
                })
                .build();

        ratingDialog.show();
    }

    /**
     * Tries the market: scheme first, which the store app handles. If no app can handle it,
     * ActivityNotFoundException switches to the store's web page in a browser.
     */
    private void openAppStorePage(){
        final String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * itemIndex must match the list position (0 or 1). The dialog callback uses it to choose which
     * external booking page to open.
     */
    public void showBookingRedirect(int itemIndex){
        // The dialog is built with the bus-type-not-supported status. Its callback opens the
        // matching external booking page in a browser, and an index other than 0 or 1 opens
        // nothing.
        errorDialog = new ErrorDialog().createWithStatus(getApplicationContext(), BookingStatus.CloudManagerStatusBusTypeNotSupport);

        errorDialog.setCallback(new CloudStatusCallback() {
            @Override
            public void onStatus(BookingStatus status) {
                if(itemIndex == 0){
                    Intent intent = new Intent( "android.intent.action.VIEW", Uri.parse("https://order.kingbus.com.tw/ORD/ORD_M_1510_OrderGo.aspx"));
                    startActivity(intent);
                }
                if(itemIndex == 1){
                    Intent intent = new Intent( "android.intent.action.VIEW", Uri.parse("https://booking.ubus.com.tw/TKT/booking"));
                    startActivity(intent);
                }
            }
        });
        // Nothing is shown once the activity is finishing; pending fragment transactions are
        // flushed before the dialog is added.
        if(!isFinishing())
        {
            getSupportFragmentManager().executePendingTransactions();
            if(!errorDialog.isAdded()){
                errorDialog.show(getFragmentManager(),"errorDialog");
            }
        }
    }

    public void setupListClicks(){
        //set onclick
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Supported brands are read from the saved config on every click, so a config
                // saved by the latest fetch applies without recreating the screen.
                final ArrayList<BusBrand> supportedBusTypes = BusConfigManager.getSupportedBusTypes(HomeActivity.this);
                switch (position){
                    case 0:
                        // An unsupported brand opens the redirect dialog and returns before the
                        // order screen starts.
                        if(!supportedBusTypes.contains(BusBrand.BusTypeKingBus)){
                            showBookingRedirect(0);
                            return;
                        }

                        Intent it = new Intent();
                        // Positions 0 and 1 open the same order screen and differ only in the
                        // BusType extra.
                        it.putExtra("BusType", BusBrand.BusTypeKingBus);
                        it.setClass(HomeActivity.this, OrderViewActivityUBusV2.class);
                        startActivity(it);
                        overridePendingTransition(R.anim.horizon_slide_in_left,R.anim.horizon_slide_in_right);
                        break;
                    case 1:
                        if(!supportedBusTypes.contains(BusBrand.BusTypeUBus)){
                            showBookingRedirect(1);
                            return;
                        }

                        it = new Intent();
                        it.putExtra("BusType", BusBrand.BusTypeUBus);
                        it.setClass(HomeActivity.this, OrderViewActivityUBusV2.class);
                        startActivity(it);
                        overridePendingTransition(R.anim.horizon_slide_in_left,R.anim.horizon_slide_in_right);
                        break;
                    // Position 2 opens the booking records with no support check; any other
                    // position does nothing.
                    case 2:
                        it = new Intent();
                        it.setClass(HomeActivity.this, RecordViewActivityV2.class);
                        startActivity(it);
                        overridePendingTransition(R.anim.horizon_slide_in_left,R.anim.horizon_slide_in_right);
                        break;
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        version = "2.5.9";

        adManager = AdManager.getInstance(getApplicationContext());

        adView = findViewById(R.id.homeBanner);
        attachAdView(this);
        adManager.setupBanner(adView);
        // Every ad callback is empty, so ad events have no effect on this screen.
        adManager.setAdListener(new AdEventListener() {
            @Override
            public void onAdLoaded() {

            }

            @Override
            public void onAdFailed() {

            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdClosed() {
            }
        });
        // The version check below runs after the views are built and reads whatever BUS_CONFIG is
        // saved at this moment; the fetch from onResume has not started yet.
        initViews();

        try {
            // A false result shows the version-not-supported dialog, whose callback opens the
            // store page with the same market-then-web fallback as openAppStorePage.
            if(!BusConfigManager.isAppVersionSupported(this)){
                errorDialog = new ErrorDialog().createWithStatus(getApplicationContext(), BookingStatus.CloudManagerStatusVersionNotSupport);
                errorDialog.setCallback(new CloudStatusCallback() {
                    @Override
                    public void onStatus(BookingStatus status) {
                        final String appPackageName = getPackageName();
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    }
                });
                if(!isFinishing())
                {
                    getSupportFragmentManager().executePendingTransactions();
                    if(!errorDialog.isAdded()){
                        errorDialog.show(getFragmentManager(),"errorDialog");
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the error is only printed and no dialog is shown, so
            // the screen stays usable.
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // The banner follows the activity lifecycle: it is paused in onPause, resumed in onResume
        // and destroyed here.
        adView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        adView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        adView.resume();

        // Passing this activity is required, because fetchRemoteConfig casts the stored context to
        // Activity. This runs on every resume, and the one-hour minimum fetch interval limits how
        // often the server is contacted.
        BusConfigManager.getInstance(this).fetchRemoteConfig();
    }
}
