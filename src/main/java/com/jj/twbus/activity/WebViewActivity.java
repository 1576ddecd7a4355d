/*
 * Builds a WebView in code as the whole screen, enables JavaScript, and loads the address passed
 * in the intent.
 */
package com.jj.twbus.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page of the "url" extra (the operators' record pages opened from RecordViewActivityV2).
 */
public class WebViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open inside this screen rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        // The client is set before loadUrl, so the very first page load already stays in this
        // view.
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
