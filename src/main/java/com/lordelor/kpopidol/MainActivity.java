/*
 * Shows the app's pages in a full-screen WebView with JavaScript on, loading the "url" extra of
 * the launching or any later intent, or else the host root, and asks GCM to register on each
 * creation.
 */
package com.lordelor.kpopidol;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gcm.GCMRegistrar;

public class MainActivity extends Activity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        load(getIntent());
        GCMRegistrar.register(this, Config.SENDER_ID);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        load(intent);
    }

    private void load(Intent intent) {
        String url = intent.getStringExtra("url");
        webView.loadUrl(url != null ? url : "https://" + Config.WEB_HOST + "/");
    }
}
