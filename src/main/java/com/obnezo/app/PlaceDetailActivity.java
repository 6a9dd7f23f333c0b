/*
 * Loads one place's details from the places service and shows them, then lets the user open the
 * place on a map. onCreate reads the place id and either restores a saved Place or starts a
 * JsonRequestTask, whose answer comes back in onJsonResult. Every path ends in showPlace or
 * showError. The loaded Place is kept in the saved state so a recreated screen skips the request,
 * and a request still open is cancelled in onDestroy. showOnMap prefers any app that handles a
 * geo: URI and otherwise opens an OpenStreetMap page in WebActivity.
 */
package com.obnezo.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.obnezo.app.places.Place;
import com.obnezo.app.places.PlacesSearch;
import com.obnezo.app.util.JsonRequestTask;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.Locale;

/**
 * Shows the details of the place of a place attachment (extra "reference_id", the place's id),
 * as the places service knows them, under a title (extra "title"). "Show on map" opens the place
 * in a map app, else its map page in {@link WebActivity}.
 */
public class PlaceDetailActivity extends AppCompatActivity implements JsonRequestTask.Listener {
    private static final String TAG = "app_PlaceDetailActivity";

    /**
     * Bundle key for the loaded Place. Null is stored too while nothing has loaded, so a rotation
     * during a request starts a new request.
     */
    private static final String STATE_PLACE = "place";

    /**
     * Set once a details answer parsed. It stays null after a failed answer, which keeps showOnMap
     * inert.
     */
    private Place place;
    /**
     * The running details request. It is nulled when its answer arrives and cancelled in onDestroy
     * if still open.
     */
    private JsonRequestTask task;

    private View progressView;
    private TextView errorView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String placeId = getIntent().getStringExtra("reference_id");
        // Without an id there is nothing to fetch. Finishing before setContentView leaves the
        // screen without a layout.
        if (TextUtils.isEmpty(placeId)) {
            finish();
            return;
        }

        setContentView(R.layout.place_detail_activity);

        String title = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        progressView = findViewById(R.id.progressbar);
        errorView = (TextView) findViewById(R.id.place_error);
        findViewById(R.id.button_map).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOnMap();
            }
        });

        if (savedInstanceState != null) {
            place = (Place) savedInstanceState.getSerializable(STATE_PLACE);
        }
        // A place saved before recreation is shown as it is, without asking the service again.
        if (place != null) {
            showPlace();
            return;
        }
        String url = PlacesSearch.getDetailsUrl(this, placeId);
        // getDetailsUrl can answer null. No request is made then, and the generic error shows.
        if (url == null) {
            showError(R.string.app_places_error);
            return;
        }
        progressView.setVisibility(View.VISIBLE);
        task = new JsonRequestTask(url, this).start();
    }

    @Override
    public void onJsonResult(int status, JSONObject json) {
        // Cleared first so that onDestroy does not cancel a task that has already answered.
        task = null;
        // The answer may arrive after finish(); the views are then left alone.
        if (isFinishing()) {
            return;
        }
        progressView.setVisibility(View.GONE);
        // Only a 200 answer is parsed. parseDetails may still give null, which lands in the
        // generic error below, while a 404 gets its own not-found text.
        place = status == HttpURLConnection.HTTP_OK ? PlacesSearch.parseDetails(json) : null;
        if (place != null) {
            showPlace();
        } else if (status == HttpURLConnection.HTTP_NOT_FOUND) {
            showError(R.string.app_place_detail_not_found);
        } else {
            showError(R.string.app_places_error);
        }
    }

    private void showPlace() {
        setText(R.id.place_name, place.name);
        setText(R.id.place_address, place.address);
        setText(R.id.place_types, place.types);
        // Locale.ROOT keeps a dot as the decimal mark whatever the device language. For example,
        // 52.520008 and 13.404954 show as "52.52001, 13.40495".
        setText(R.id.place_coordinates, String.format(Locale.ROOT, "%.5f, %.5f", place.latitude, place.longitude));
        setText(R.id.place_phone, place.phone);
        setText(R.id.place_website, place.website);
        // The map button becomes visible only once a place is shown.
        findViewById(R.id.button_map).setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
    }

    /**
     * Shows the text, or hides its view if there is none.
     */
    private void setText(int id, String text) {
        TextView tv = (TextView) findViewById(id);
        tv.setText(text);
        tv.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    private void showError(int message) {
        progressView.setVisibility(View.GONE);
        errorView.setText(message);
        errorView.setVisibility(View.VISIBLE);
    }

    private void showOnMap() {
        // The button may be pressed before a place loaded or after an error; nothing happens then.
        if (place == null) {
            return;
        }
        // Locale.ROOT keeps a dot, not a locale's comma, inside the URI, e.g. 48.858370 rather
        // than 48,858370.
        String lat = String.format(Locale.ROOT, "%.6f", place.latitude);
        String lng = String.format(Locale.ROOT, "%.6f", place.longitude);
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("geo:" + lat + "," + lng + "?q=" + lat + "," + lng + "(" + Uri.encode(place.name) + ")"));
        // resolveActivity is null when no installed app handles geo: URIs. Starting the intent
        // anyway would throw, so the web map is used instead.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Intent web = new Intent(this, WebActivity.class);
            web.putExtra("title", place.name);
            // Opens the map page at zoom 17, with a marker at mlat/mlon.
            web.putExtra("url", "https://www.openstreetmap.org/?mlat=" + lat + "&mlon=" + lng + "#map=17/" + lat + "/" + lng);
            startActivity(web);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null place is stored as well, and onCreate then treats it as nothing saved.
        outState.putSerializable(STATE_PLACE, place);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean val;
        switch (item.getItemId()) {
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
        // A request still open is cancelled along with the screen. onJsonResult also checks
        // isFinishing for an answer that arrives anyway.
        if (task != null) {
            task.cancel(true);
            task = null;
        }
        super.onDestroy();
    }
}
