/*
 * Shows one set of agreement rules as a list, chosen by the BusRuleMode that the launching Intent
 * carries under the "ruleMode" key. onCreate reads that mode first and then builds the navigation
 * bar and the list. The order matters because the title choice and the list adapter both read the
 * field that ReadIntent fills. Leaving through the left navigation button or the hardware back key
 * finishes the activity with the same slide-out animation.
 */
package com.jj.twbus.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jj.twbus.R;
import com.jj.twbus.view.CustomButtom;

import app.ticket.RuleAdapter;

import app.booking.model.BusRuleMode;

public class RuleViewActivity extends BaseActivity {

    private Intent intent;
    private LayoutInflater inflater;

    private View msgView;
    private ListView listView;

    private CustomButtom leftButton;

    private TextView titleText;

    private BusRuleMode ruleMode;

    private static RuleAdapter ruleAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rule_view);
        // Must run before InitActivity, because InitNavigation switches on ruleMode and
        // InitListView passes it to the adapter.
        ReadIntent();
        InitActivity();
        applyInsetsOnLayout();
    }

    /** Read Intent */
    private void ReadIntent(){
        intent = getIntent();
        // SettingViewActivity puts the constant for the tapped row here: KBus for position 1, UBus
        // for 2, TWBus for 3.
        ruleMode = (BusRuleMode) intent.getSerializableExtra("ruleMode");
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
        InitListView( );
    }

    /** Init ListView */
    private void InitListView( ){

        listView = findViewById(R.id.ruleListView);
        // The adapter receives the application context and the same mode that picked the title, so
        // the rows it builds can follow that mode.
        ruleAdapter = new RuleAdapter( getApplicationContext(),  ruleMode );
        listView.setAdapter( ruleAdapter );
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
        navigationView = findViewById(R.id.ruleViewNavi);

        //init navigator Title
        titleText = findViewById(R.id.naviTitleText);
        // Each of the three handled modes sets its own agreement title at text size 15. A mode not
        // listed here keeps the layout's default title text and size.
        switch ( ruleMode ) {
            case RuleModeKBus:
                titleText.setText(R.string.settingKBusAgreement);
                titleText.setTextSize(15);
                break;
            case RuleModeUBus:
                titleText.setText(R.string.settingUBusAgreement);
                titleText.setTextSize(15);
                break;
            case RuleModeTWBus:
                titleText.setText(R.string.settingAppAgreement);
                titleText.setTextSize(15);
                break;
        }

        //init navigator LeftButton
        leftButton = findViewById(R.id.naviLeftBtn);
        Bitmap naviBtnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.navi_back);
        leftButton.setImageBitmap( naviBtnBitmap );
        leftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();
                // Called right after finish() so the exit plays the horizontal slide-out animation
                // instead of the default transition.
                overridePendingTransition(R.anim.horizon_slide_out_left, R.anim.horizon_slide_out_right);
            }
        });

        //init navigator RightButton
        CustomButtom rightButton = findViewById(R.id.naviRightBtn);
        // This screen has no action for the right navigation button, so it is disabled.
        rightButton.setEnabled(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is handled like the left navigation button so both exits play the same animation.
        // Returning true stops the default back handling, and any other key goes to the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            finish();
            overridePendingTransition(R.anim.horizon_slide_out_left, R.anim.horizon_slide_out_right);

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
