/*
 * Shows the notification settings screen: a list filled by a settings adapter, a navigation bar
 * with a back button, and a banner ad. onCreate sets the layout first, then runs the placeholder
 * step, then the navigation and list setup, and the banner setup last. The navigation back button
 * and the back key both finish the screen with the same slide-out animation.
 */
package com.jj.twbus.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.jj.twbus.R;
import com.jj.twbus.view.CustomButtom;

import app.ticket.NotificationSettingAdapter;
import ads.AdManager;

public class NotificationSettingViewActivity extends BaseActivity{

    private TextView titleText;
    private CustomButtom leftButton;
    private ListView settingListView;
    private NotificationSettingAdapter adapter;
    private AdView adBanner;

    private void initViews() {
        this.initNavi();
        this.initList();
    }

    /**
     * Binds the banner view in this layout to the shared AdManager instance.
     */
    private void initAdView() {
        this.adBanner = findViewById(R.id.notificationBanner);
        AdManager.getInstance(getApplicationContext()).setupBanner(this.adBanner);
    }

    private void initPlaceholder() {

    }

    private void initList() {
        settingListView = findViewById(R.id.notificationSettingListView);
        this.adapter = new NotificationSettingAdapter(this);
        this.settingListView.setAdapter(this.adapter);
    }

    /**
     * The right navigation button gets no icon or listener here and is only disabled, so the bar
     * offers no action besides going back.
     */
    private void initNavi() {
        titleText = findViewById(R.id.naviTitleText);
        titleText.setText(R.string.notificationTitle);

        leftButton = findViewById(R.id.naviLeftBtn);
        Bitmap leftButtonBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.navi_back);
        leftButton.setImageBitmap(leftButtonBitmap);
        leftButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                NotificationSettingViewActivity.this.finish();
                NotificationSettingViewActivity.this.overridePendingTransition(R.anim.horizon_slide_out_left, R.anim.horizon_slide_out_right);
            }
        });

        CustomButtom rightButton = findViewById(R.id.naviRightBtn);
        rightButton.setEnabled(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_setting_view);
        this.initPlaceholder();
        this.initViews();
        this.initAdView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled here so that leaving uses the same slide-out animation as the navigation
        // button; returning true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            NotificationSettingViewActivity.this.overridePendingTransition(R.anim.horizon_slide_out_left, R.anim.horizon_slide_out_right);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
