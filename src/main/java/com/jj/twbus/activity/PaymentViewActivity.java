/*
 * Runs only the base activity setup; no layout or views are set here.
 */
package com.jj.twbus.activity;

import android.os.Bundle;

public class PaymentViewActivity extends BaseActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
