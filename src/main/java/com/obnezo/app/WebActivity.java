/*
 * Shows one web page from the intent's url in a WebView, with a progress bar visible from each
 * page start to its finish. onCreate either restores the WebView's saved state, including its back
 * history, or loads the url fresh. onSaveInstanceState saves that state into the bundle onCreate
 * reads, onBackPressed asks the WebView for an earlier page before leaving, and onDestroy destroys
 * the WebView.
 */
package com.obnezo.app;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows one web page (extra "url") under a title (extra "title"). Links stay in this screen, Back
 * goes back through its history first.
 */
public class WebActivity extends AppCompatActivity {
    private static final String TAG = "app_WebActivity";

    /**
     * Stays null when onCreate finishes early without a url and after onDestroy; every later use
     * checks it.
     */
    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String url = getIntent().getStringExtra("url");
        // Without a url the activity closes before any layout is set.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }

        setContentView(R.layout.web_activity);

        String title = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        final View progress = findViewById(R.id.progressbar);
        webView = findViewById(R.id.webview);
        // Every page start shows the spinner and every finish hides it, so following a link shows
        // it again.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
            }
        });

        // restoreState returns null when the bundle holds no usable WebView state; then, as on a
        // first start, the intent's url is loaded. A restored state brings back the pages the user
        // had instead of loading the url over them.
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Writes the WebView's history into the same bundle that onCreate hands to
            // restoreState.
            webView.saveState(outState);
        }
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean val;
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate closes this screen.
            case android.R.id.home:
                finish();
                val = true;
                break;

            default:
                val = super.onOptionsItemSelected(item);
                break;
        }
        return val;
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            // destroy frees the WebView's resources; clearing the field keeps later checks from
            // touching a destroyed view.
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
