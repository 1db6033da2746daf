/*
 * The app's one screen: a WebView showing the page from the assets, with the
 * "__HG_SOURCE_IMPORT__" bridge attached. Every intent that starts or reaches the activity goes to
 * SourceFileImports.capture, and each finished import tells the page to poll the bridge.
 */
package com.welvilor.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import kotlin.Unit;

public final class MainActivity extends Activity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        SourceFileImports.INSTANCE.attach(webView);
        setContentView(webView);
        webView.loadUrl("file:///android_asset/index.html");
        capture(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        capture(intent);
    }

    private void capture(Intent intent) {
        // notify runs on the worker thread, so the page is told on the WebView's thread
        SourceFileImports.INSTANCE.capture(this, intent, () -> {
            webView.post(() -> webView.evaluateJavascript("poll()", null));
            return Unit.INSTANCE;
        });
    }
}
