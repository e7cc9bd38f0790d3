/*
 * Shows, in a full-window WebView with JavaScript on, the page whose URL comes in the launching
 * intent's exercise_info_url extra; a subclass can give another URL by overriding pageUrl.
 */
package com.jalrorix.wangxiao;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The exercise check page (route /jalrorixWangXiao/verifyExercise) at exercise_info_url.
 */
public class VerifyExerciseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(pageUrl());
    }

    protected String pageUrl() {
        return getIntent().getStringExtra("exercise_info_url");
    }
}
