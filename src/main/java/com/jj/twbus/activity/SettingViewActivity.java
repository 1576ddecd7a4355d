/*
 * Shows the settings menu as a list and acts on taps by row position. onCreate sets up the
 * navigation bar with a fixed title and a back button, then attaches a SettingListAdapter and an
 * item-click listener. Positions 1 to 3 open RuleViewActivity with a matching BusRuleMode.
 * Positions 6 and 8 start an email compose intent, 7 opens a page in an external app or the
 * browser, and 9 opens NotificationSettingViewActivity. Back, from the button or the key, finishes
 * with a slide-out animation.
 */
package com.jj.twbus.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.jj.twbus.R;
import com.jj.twbus.view.CustomButtom;

import app.ticket.SettingListAdapter;

import app.booking.model.BusRuleMode;

public class SettingViewActivity extends BaseActivity {

    private LayoutInflater inflater;

    private View msgView;
    private ListView listView;

    private CustomButtom leftButton;

    private TextView titleText;

    /**
     * Static, so every instance of this activity shares it, and each InitListView call replaces
     * it.
     */
    private static SettingListAdapter settingAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_view);
        InitPlaceholderExtra();
        InitActivity();
        applyInsetsOnLayout();
    }

    /** Currently does nothing.
     * @Input - none
     * @Output - none
     */
    private void InitPlaceholderExtra(){

    }

    /** INIT CONTROL */
    private void InitActivity(){

        //init inflater
        inflater = getLayoutInflater();

        //init MsgView
        InitMsgView();

        //init Navigation
        InitNavigation();

        //init ListView
        InitListView();

        InitPlaceholder();
    }

    /** Currently does nothing. */
    private void InitPlaceholder( ){

    }

    /** Init ListView */
    private void InitListView( ){

        listView = findViewById(R.id.settingListView);
        settingAdapter = new SettingListAdapter( getApplicationContext( ) );
        listView.setAdapter(settingAdapter);

        // The listener is attached after the adapter. Its switch matches the ListView's zero-based
        // row positions, so it has to follow the row order SettingListAdapter produces.
        InitListViewClick( );
    }

    /** Init ListView OnClick */
    private void InitListViewClick(  ){

        //於清單中被點到時的行為
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Used only by cases 1 to 3 and by the fallback in case 7; the other cases build
                // their own local Intent objects.
                Intent intent = null;

                // Positions without a case, such as 0, 4, 5 or anything above 9, fall through with
                // no action; for example, tapping row 4 starts nothing.
                switch (position){

                    case 1://售票規則
                        intent = new Intent();
                        // RuleViewActivity reads this key back with getSerializableExtra and uses
                        // the mode for both its title and its list adapter.
                        intent.putExtra("ruleMode", BusRuleMode.RuleModeKBus);
                        intent.setClass(SettingViewActivity.this, RuleViewActivity.class);
                        startActivity(intent);
                        // Follows startActivity so the new screen slides in horizontally, matching
                        // the slide-out that RuleViewActivity plays when it finishes.
                        overridePendingTransition(R.anim.horizon_slide_in_left, R.anim.horizon_slide_in_right);
                        break;
                    case 2:
                        intent = new Intent();
                        intent.putExtra("ruleMode", BusRuleMode.RuleModeUBus);
                        intent.setClass(SettingViewActivity.this, RuleViewActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.horizon_slide_in_left, R.anim.horizon_slide_in_right);
                        break;
                    case 3:
                        intent = new Intent();
                        intent.putExtra("ruleMode", BusRuleMode.RuleModeTWBus);
                        intent.setClass(SettingViewActivity.this, RuleViewActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.horizon_slide_in_left, R.anim.horizon_slide_in_right);
                        break;
                    case 6:
                        // ACTION_SEND with type message/rfc822 asks for an email-capable app. The
                        // recipient array, the settingContact string as subject and an empty body
                        // are prefilled.
                        Intent mailIntent = new Intent(Intent.ACTION_SEND);
                        String[] recipients = new String[]{"developer@mail.example", null};
                        mailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
                        mailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.settingContact));
                        mailIntent.putExtra(Intent.EXTRA_TEXT, "");
                        mailIntent.setType("message/rfc822");
                        // If no app can handle the intent, ActivityNotFoundException is caught and
                        // the tap has no visible effect.
                        try {
                            SettingViewActivity.this.startActivity(mailIntent);
                        } catch (ActivityNotFoundException e) {
                            // no mail app available
                        }
                        break;
                    case 7:
                        try {
                            // First tries an app-specific URI. startActivity throws when no
                            // installed app handles it, and the catch then opens the web address
                            // with ACTION_VIEW instead.
                            Intent fbIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000"));
                            SettingViewActivity.this.startActivity(fbIntent);
                        } catch (Exception e) {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/example-page"));
                            SettingViewActivity.this.startActivity(intent);
                        }
                        break;
                    case 8:
                        // Same compose flow as position 6, with the same subject and empty body
                        // but a different recipient.
                        Intent supportMailIntent = new Intent(Intent.ACTION_SEND);
                        String[] supportRecipients = new String[]{"support@mail.example", null};
                        supportMailIntent.putExtra(Intent.EXTRA_EMAIL, supportRecipients);
                        supportMailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.settingContact));
                        supportMailIntent.putExtra(Intent.EXTRA_TEXT, "");
                        supportMailIntent.setType("message/rfc822");
                        try {
                            SettingViewActivity.this.startActivity(supportMailIntent);
                        } catch (ActivityNotFoundException e) {
                            // no mail app available
                        }
                        break;
                    case 9:
                        // Opens the notification settings screen with no extras, using the same
                        // slide-in animation as the rule pages.
                        Intent notificationIntent = new Intent();
                        notificationIntent.setClass(SettingViewActivity.this, NotificationSettingViewActivity.class);
                        startActivity(notificationIntent);
                        overridePendingTransition(R.anim.horizon_slide_in_left, R.anim.horizon_slide_in_right);
                        break;
                }
            }
        });
    }

    /** initialize MsgView .
     * @Input - none
     * @Output - none
     */
    private void InitMsgView(){

        //get MsgView Reference
        msgView = findViewById(R.id.msgView);
    }

    /** include navigation control .
     * @Input - none
     * @Output - none
     */
    private void InitNavigation( ){

        //get navigation view
        navigationView = findViewById(R.id.orderViewNavi);

        //init navigator Title
        titleText = findViewById(R.id.naviTitleText);
        // The title is a fixed string here, unlike RuleViewActivity, which picks its title from
        // the mode it receives.
        titleText.setText(R.string.settingTitle);

        //init navigator LeftButton
        leftButton = findViewById(R.id.naviLeftBtn);
        Bitmap naviBtnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.navi_back);
        leftButton.setImageBitmap( naviBtnBitmap );
        leftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();
                // Paired with finish() so leaving the settings screen slides out horizontally, the
                // reverse of the slide-in used when opening sub-screens.
                overridePendingTransition(R.anim.horizon_slide_out_left, R.anim.horizon_slide_out_right);
            }
        });

        //init navigator RightButton
        CustomButtom rightButton = findViewById(R.id.naviRightBtn);
        // The settings screen has no use for the right navigation button, so it is disabled.
        rightButton.setEnabled(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The hardware back key behaves exactly like the left navigation button, and returning
        // true stops the default back handling. Any other key goes to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            finish();
            overridePendingTransition(R.anim.horizon_slide_out_left, R.anim.horizon_slide_out_right);

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
