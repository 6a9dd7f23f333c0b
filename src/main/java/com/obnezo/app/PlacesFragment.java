/*
 * Finds places and passes the id of the one the user picks to the host Activity. onResume chooses
 * the next step. Saved results are shown again. A finished locating step leads straight to
 * search(). Otherwise locate() asks for the permission and then LocationManager, whose connected
 * or error callback calls search(). search() builds a URL from the location and the words and runs
 * a JsonRequestTask, and onJsonResult fills the PlaceAdapter. onPause detaches and disconnects the
 * location manager and cancels the request. The results, query, location and the permission-asked
 * flag survive in the saved state.
 */
package com.obnezo.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obnezo.app.permissions.PermissionManager;
import com.obnezo.app.places.Place;
import com.obnezo.app.places.PlacesSearch;
import com.obnezo.app.util.JsonRequestTask;
import com.obnezo.app.util.LocationManager;
import com.obnezo.app.util.LocationManagerListener;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick a place near them and hands its id to the host, a
 * {@link SendAttachmentFragmentParent}. The user's location comes from {@link LocationManager};
 * without it (no permission, no fix) every place is listed. The user may narrow the list by words.
 */
public class PlacesFragment extends Fragment implements LocationManagerListener, JsonRequestTask.Listener {
    public static final String TAG = "app_PlacesFragment";

    /** Request code of the location permission; the answer reaches the host Activity. */
    private static final int REQUEST_LOCATION_PERMISSION = 40;

    /**
     * Saved-state keys read back in onCreate. The list is stored as a Serializable ArrayList and
     * the location as a Parcelable.
     */
    private static final String STATE_PLACES = "places";
    private static final String STATE_QUERY = "query";
    private static final String STATE_LOCATION = "location";
    private static final String STATE_PERMISSION_ASKED = "permissionasked";

    private LocationManager locationManager;
    /** Where the user is; null if not known. */
    private Location location;
    /** True once the location was asked for, whatever came of it. */
    private boolean located;
    /**
     * Keeps locate() from asking for the permission a second time, also across recreation. After a
     * refusal, the search goes on without a location.
     */
    private boolean permissionAsked;
    /** The places shown; null until a search answered. */
    private ArrayList<Place> places;
    /**
     * The trimmed words of the last search, empty for none. It is reused when the search is
     * repeated after locating or after onResume.
     */
    private String query = "";
    private JsonRequestTask task;
    /**
     * Set once a place was picked. It blocks further picks and keeps the progress bar up until the
     * host finishes.
     */
    private boolean sending;

    private EditText queryView;
    private ListView listView;
    private TextView infoView;
    private View progressView;
    private PlaceAdapter adapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing here, at attach, means the cast of getActivity() in onPlaceClicked cannot fail
        // later.
        if (!(context instanceof SendAttachmentFragmentParent)) {
            throw new ClassCastException(context + " must implement SendAttachmentFragmentParent");
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            places = (ArrayList<Place>) savedInstanceState.getSerializable(STATE_PLACES);
            query = savedInstanceState.getString(STATE_QUERY, "");
            location = savedInstanceState.getParcelable(STATE_LOCATION);
            permissionAsked = savedInstanceState.getBoolean(STATE_PERMISSION_ASKED);
            // Restored results mean locating was already done. Without them, onResume locates
            // again, even when a location was restored.
            located = places != null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.places_fragment, container, false);
        queryView = (EditText) root.findViewById(R.id.places_query);
        listView = (ListView) root.findViewById(R.id.places_list);
        infoView = (TextView) root.findViewById(R.id.places_info);
        progressView = root.findViewById(R.id.progressbar);

        queryView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search(v.getText().toString());
                    return true;
                }
                return false;
            }
        });
        root.findViewById(R.id.button_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(queryView.getText().toString());
            }
        });

        // The adapter starts empty; showPlaces fills it from places.
        adapter = new PlaceAdapter(getActivity(), new ArrayList<Place>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onPlaceClicked(adapter.getItem(position));
            }
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Saved results are shown without a new request. A finished locating step only repeats the
        // search. Only a screen that never located calls locate().
        if (places != null) {
            showPlaces();
        } else if (located) {
            search(query);
        } else {
            locate();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is detached before disconnecting, so no callback reaches a paused fragment.
        // locate() sets the listener again whenever it runs.
        if (locationManager != null) {
            locationManager.setListener(null);
            locationManager.disconnect();
        }
        // An unfinished search is dropped. With places still null and located set, the next
        // onResume searches again with the saved query.
        if (task != null) {
            task.cancel(true);
            task = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_PLACES, places);
        outState.putString(STATE_QUERY, query);
        outState.putParcelable(STATE_LOCATION, location);
        outState.putBoolean(STATE_PERMISSION_ASKED, permissionAsked);
    }

    /**
     * Asks for the location permission once; the system's dialog pauses this screen and the
     * next onResume comes back here. Then asks LocationManager for the location.
     */
    private void locate() {
        Activity activity = getActivity();
        // Runs only when the permission is missing and was never asked for. If validate answers
        // anything other than PERMISSION_REQUESTED, the check below decides.
        if (!hasLocationPermission(activity) && !permissionAsked) {
            permissionAsked = true;
            int result = PermissionManager.validate(activity, Manifest.permission.ACCESS_FINE_LOCATION,
                    REQUEST_LOCATION_PERMISSION);
            if (result == PermissionManager.PERMISSION_REQUESTED) {
                return;
            }
        }
        // Without either location permission, the error callback searches with whatever location
        // is known, which is null when no manager exists yet.
        if (!hasLocationPermission(activity)) {
            notifyLocationManagerError();
            return;
        }
        progressView.setVisibility(View.VISIBLE);
        showInfo(getString(R.string.app_places_locating));
        // One manager serves the fragment's whole life and is reconnected on each locate().
        if (locationManager == null) {
            locationManager = new LocationManager(activity);
        }
        locationManager.setListener(this);
        locationManager.connect();
    }

    private static boolean hasLocationPermission(Context context) {
        // Either the fine or the coarse permission counts, though only the fine one is requested.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void notifyLocationManagerConnected() {
        located = true;
        // getLocation may still be null. The search then runs without a location, and showPlaces
        // says so.
        location = locationManager.getLocation();
        search(query);
    }

    @Override
    public void notifyLocationManagerError() {
        located = true;
        // Reached from locate() without a permission, before any manager exists, hence the null
        // check.
        location = locationManager != null ? locationManager.getLocation() : null;
        search(query);
    }

    private void search(String words) {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
        hideKeyboard();
        // A null becomes empty and the words are trimmed, e.g. "  cafe " searches for "cafe". The
        // stored query is what later repeats use.
        query = words == null ? "" : words.trim();
        String url = PlacesSearch.getSearchUrl(getActivity(), location, query);
        if (url == null) {
            // Hides the bar that locate() may have shown, since no request follows.
            progressView.setVisibility(View.GONE);
            showInfo(getString(R.string.app_places_error));
            return;
        }
        progressView.setVisibility(View.VISIBLE);
        // Any earlier request was cancelled above, so only this answer is awaited.
        task = new JsonRequestTask(url, this).start();
    }

    @Override
    public void onJsonResult(int status, JSONObject json) {
        task = null;
        // The answer may come after the fragment left its Activity; the views are then not
        // touched.
        if (!isAdded()) {
            return;
        }
        // A place picked while the search ran keeps the bar visible until the host finishes.
        progressView.setVisibility(sending ? View.VISIBLE : View.GONE);
        // A failure clears the list and forgets older results, so a later onResume searches again
        // instead of showing stale places.
        if (status != HttpURLConnection.HTTP_OK || json == null) {
            places = null;
            adapter.clear();
            showInfo(getString(R.string.app_places_error));
            return;
        }
        // The parsed list is also what onSaveInstanceState keeps.
        places = PlacesSearch.parseResults(json);
        showPlaces();
    }

    private void showPlaces() {
        adapter.clear();
        adapter.addAll(places);
        // The messages are checked in order: no results first, then an unknown location, then the
        // "near you" note.
        if (places.isEmpty()) {
            showInfo(getString(R.string.app_places_empty));
        } else if (location == null) {
            showInfo(getString(R.string.app_places_no_location));
        } else {
            showInfo(getString(R.string.app_places_near));
        }
    }

    private void showInfo(String text) {
        infoView.setText(text);
        infoView.setVisibility(View.VISIBLE);
    }

    private void onPlaceClicked(Place place) {
        // Taps are ignored while a pick is being sent.
        if (sending || place == null) {
            return;
        }
        // The host closes when the send is done; until then the list takes no second pick.
        sending = true;
        listView.setEnabled(false);
        progressView.setVisibility(View.VISIBLE);
        ((SendAttachmentFragmentParent) getActivity()).sendPlaceAttachment(place.id);
    }

    private void hideKeyboard() {
        Activity activity = getActivity();
        // Guards against a fragment without an Activity or a view.
        if (activity != null && queryView != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(queryView.getWindowToken(), 0);
        }
    }

    /**
     * @return the distance as "350 m" or "2.4 km"
     */
    static String formatDistance(Context context, long metres) {
        // Below 1000, the whole metres are formatted. From 1000 up, kilometres are passed as a
        // double, e.g. 2400 passes 2.4 to the km string.
        if (metres < 1000) {
            return context.getString(R.string.app_places_distance_m, metres);
        }
        return context.getString(R.string.app_places_distance_km, metres / 1000.0);
    }

    /**
     * Caches a row's views in the row's tag, so a recycled row skips findViewById.
     */
    private static class ViewHolder {
        TextView name;
        TextView address;
        TextView distance;
    }

    private class PlaceAdapter extends ArrayAdapter<Place> {
        private final LayoutInflater inflater;

        PlaceAdapter(Context context, List<Place> list) {
            super(context, R.layout.places_item, list);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder;
            // Only a new row is inflated; a recycled row already carries its holder.
            if (row == null) {
                row = inflater.inflate(R.layout.places_item, parent, false);
                holder = new ViewHolder();
                holder.name = (TextView) row.findViewById(R.id.name);
                holder.address = (TextView) row.findViewById(R.id.address);
                holder.distance = (TextView) row.findViewById(R.id.distance);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }
            Place place = getItem(position);
            holder.name.setText(place.name);
            holder.address.setText(place.address);
            // A negative distance is not shown. The view must be made visible again for known
            // distances, because a recycled row may have been hidden.
            if (place.distance >= 0) {
                holder.distance.setText(formatDistance(getContext(), place.distance));
                holder.distance.setVisibility(View.VISIBLE);
            } else {
                holder.distance.setVisibility(View.GONE);
            }
            return row;
        }
    }
}
