/*
 * Loads the URL from the intent with Picasso into the image view, showing a progress bar until the
 * load ends. If the load fails, an error text and an error drawable are shown. The load is
 * cancelled in onDestroy so its callback no longer acts on this screen's views.
 */
package com.obnezo.app;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

/**
 * Shows the image of an image attachment (extra "url") under a title (extra "title", the
 * conversation's), fitted to the screen.
 */
public class ImageActivity extends AppCompatActivity {
    private static final String TAG = "app_ImageActivity";

    private ImageView imageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String url = getIntent().getStringExtra("url");
        // Without a URL there is nothing to load, so the screen closes before any layout is set.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }

        setContentView(R.layout.image_activity);

        String title = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }
        // Up arrow, handled in onOptionsItemSelected by just finishing.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        final View progress = findViewById(R.id.progressbar);
        final TextView error = (TextView) findViewById(R.id.image_error);
        imageView = (ImageView) findViewById(R.id.image);
        progress.setVisibility(View.VISIBLE);
        // error() swaps in viewer_image_error when the load fails, and the callback also shows the
        // error text.
        Picasso.with(this).load(url).error(R.drawable.viewer_image_error).into(imageView, new Callback() {
            @Override
            public void onSuccess() {
                progress.setVisibility(View.GONE);
            }

            @Override
            public void onError() {
                progress.setVisibility(View.GONE);
                error.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean val;
        switch (item.getItemId()) {
            // Up closes this screen and returns to whichever screen started it.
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
        // Null when onCreate returned early because the URL was missing.
        if (imageView != null) {
            Picasso.with(this).cancelRequest(imageView);
        }
        super.onDestroy();
    }
}
