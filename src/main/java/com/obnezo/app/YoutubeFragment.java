/*
 * Runs a YouTube search for one category and shows the answers in a list; a tapped entry goes to
 * the host activity to be sent. search builds the url through YoutubeSearch and starts a
 * JsonRequestTask with this fragment as listener; onJsonResult parses the answer into entries and
 * showEntries fills the adapter, or an info text shows on failure or an empty result. entries and
 * query survive recreation through the saved state; onResume repeats the last search when no
 * answer was kept, and onPause cancels a running one. The sending flag blocks further picks once
 * one was handed over.
 */
package com.obnezo.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnezo.app.util.JsonRequestTask;
import com.obnezo.app.youtube.YoutubeEntry;
import com.obnezo.app.youtube.YoutubeSearch;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user search YouTube for music or videos (argument "video_type", a {@link VideoType})
 * and pick one, which is handed to the host, a {@link SendAttachmentFragmentParent}. Before the
 * first search it lists what the search answers without words.
 */
public class YoutubeFragment extends Fragment implements JsonRequestTask.Listener {
    public static final String TAG = "app_YoutubeFragment";

    /**
     * What the search looks for.
     */
    public enum VideoType {
        MUSIC,
        VIDEO
    }

    /**
     * Bundle keys; the list is written with putSerializable, so its entries are serialized with
     * it.
     */
    private static final String STATE_ENTRIES = "entries";
    private static final String STATE_QUERY = "query";

    /**
     * Set once in onCreate from the arguments and used for the hint and the search category.
     */
    private VideoType videoType;
    /** The entries shown; null until a search answered. */
    private ArrayList<YoutubeEntry> entries;
    /** The words of the last search. */
    private String query = "";
    /**
     * The running request, or null; cancelSearch and onJsonResult clear it, and search cancels any
     * earlier one before starting the next.
     */
    private JsonRequestTask task;
    /**
     * Never reset in this class, so after one pick the list stays disabled and the spinner stays
     * shown, also when a search answer arrives later.
     */
    private boolean sending;

    private EditText queryView;
    private ListView listView;
    private TextView infoView;
    private View progressView;
    private EntryAdapter adapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time, rather than at the cast in onEntryClicked, when the host cannot
        // take the attachment.
        if (!(context instanceof SendAttachmentFragmentParent)) {
            throw new ClassCastException(context + " must implement SendAttachmentFragmentParent");
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Missing arguments or a missing video_type fall back to VIDEO.
        videoType = args != null ? (VideoType) args.getSerializable("video_type") : null;
        if (videoType == null) {
            videoType = VideoType.VIDEO;
        }
        if (savedInstanceState != null) {
            // Restores the last answer so onResume shows it instead of searching again; if no
            // answer had arrived the list is null and onResume repeats the search for the restored
            // query.
            entries = (ArrayList<YoutubeEntry>) savedInstanceState.getSerializable(STATE_ENTRIES);
            query = savedInstanceState.getString(STATE_QUERY, "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.youtube_fragment, container, false);
        queryView = (EditText) root.findViewById(R.id.youtube_query);
        listView = (ListView) root.findViewById(R.id.youtube_list);
        infoView = (TextView) root.findViewById(R.id.youtube_info);
        progressView = root.findViewById(R.id.progressbar);

        queryView.setHint(videoType == VideoType.MUSIC ? R.string.app_youtube_hint_music
                : R.string.app_youtube_hint_videos);
        queryView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action runs a search; returning false leaves other
                // actions to the default handling.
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

        // The adapter starts empty; its rows come from entries through showEntries, which onResume
        // calls after this view exists.
        adapter = new EntryAdapter(getActivity(), new ArrayList<YoutubeEntry>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onEntryClicked(adapter.getItem(position));
            }
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // entries is null on the first show, after a failed answer, and when onPause cancelled a
        // search before it answered; in each case the saved query is searched again, so an empty
        // query lists the defaults.
        if (entries == null) {
            search(query);
        } else {
            showEntries();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // An unanswered search is made again on resume.
        cancelSearch();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_ENTRIES, entries);
        outState.putString(STATE_QUERY, query);
    }

    /**
     * Searches for the words; empty words list what the search has for the type.
     */
    private void search(String words) {
        // Any earlier request is cancelled and dropped before a new one starts.
        cancelSearch();
        hideKeyboard();
        // The trimmed words are stored before the request so the not-found text and the saved
        // state use them; null becomes an empty query.
        query = words == null ? "" : words.trim();
        String url = YoutubeSearch.getSearchUrl(getActivity(), videoType == VideoType.MUSIC
                ? YoutubeSearch.CATEGORY_MUSIC : YoutubeSearch.CATEGORY_VIDEO, query);
        // A null url means no request can be made; the error text shows and the list keeps what it
        // had.
        if (url == null) {
            showInfo(getString(R.string.app_youtube_error));
            return;
        }
        progressView.setVisibility(View.VISIBLE);
        // The started task is kept so cancelSearch can reach it.
        task = new JsonRequestTask(url, this).start();
    }

    private void cancelSearch() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
    }

    @Override
    public void onJsonResult(int status, JSONObject json) {
        // The request is over either way, so the field is cleared before anything else.
        task = null;
        // An answer can arrive after the fragment left its activity; then the views and getString
        // must not be touched.
        if (!isAdded()) {
            return;
        }
        // The spinner stays up while a picked entry is being sent, as onEntryClicked showed it for
        // that.
        progressView.setVisibility(sending ? View.VISIBLE : View.GONE);
        if (status != HttpURLConnection.HTTP_OK || json == null) {
            // Clearing entries makes the next onResume search again instead of showing an empty
            // list.
            entries = null;
            adapter.clear();
            showInfo(getString(R.string.app_youtube_error));
            return;
        }
        entries = YoutubeSearch.parse(json);
        showEntries();
    }

    /**
     * onResume calls this only with non-null entries; the adapter is refilled from scratch each
     * time.
     */
    private void showEntries() {
        adapter.clear();
        adapter.addAll(entries);
        if (entries.isEmpty()) {
            // An empty answer names the words searched, e.g. a search for cats gives the not-found
            // text with cats; with no words the general empty text shows.
            showInfo(TextUtils.isEmpty(query) ? getString(R.string.app_youtube_empty)
                    : getString(R.string.app_youtube_nothing_found, query));
        } else {
            infoView.setVisibility(View.GONE);
        }
    }

    private void showInfo(String text) {
        infoView.setText(text);
        infoView.setVisibility(View.VISIBLE);
    }

    private void onEntryClicked(YoutubeEntry entry) {
        // A null entry or a second tap while sending is ignored.
        if (sending || entry == null) {
            return;
        }
        // The host closes when the send is done; until then the list takes no second pick.
        sending = true;
        listView.setEnabled(false);
        progressView.setVisibility(View.VISIBLE);
        ((SendAttachmentFragmentParent) getActivity()).sendYoutubeAttachment(entry);
    }

    private void hideKeyboard() {
        Activity activity = getActivity();
        // Does nothing without an activity or the query field.
        if (activity != null && queryView != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Uses the query field's window token; flags 0 hide the keyboard however it was shown.
            imm.hideSoftInputFromWindow(queryView.getWindowToken(), 0);
        }
    }

    /**
     * Views of one row, found once and kept in the row's tag so a recycled row skips the lookups.
     */
    private static class ViewHolder {
        ImageView thumbnail;
        TextView title;
        TextView channel;
    }

    private class EntryAdapter extends ArrayAdapter<YoutubeEntry> {
        private final LayoutInflater inflater;

        EntryAdapter(Context context, List<YoutubeEntry> list) {
            super(context, R.layout.youtube_item, list);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder;
            // A row is inflated only when the list offers none to recycle; otherwise its holder
            // comes from the tag.
            if (row == null) {
                row = inflater.inflate(R.layout.youtube_item, parent, false);
                holder = new ViewHolder();
                holder.thumbnail = (ImageView) row.findViewById(R.id.thumbnail);
                holder.title = (TextView) row.findViewById(R.id.title);
                holder.channel = (TextView) row.findViewById(R.id.channel);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }
            YoutubeEntry entry = getItem(position);
            holder.title.setText(entry.title);
            holder.channel.setText(entry.channel);
            // Picasso 2.5.2 refuses an empty path; null shows the placeholder.
            String thumbnail = TextUtils.isEmpty(entry.thumbnailUrl) ? null : entry.thumbnailUrl;
            // Loading into the holder's ImageView replaces an earlier request for a recycled row,
            // so a scrolled row does not end up with another entry's thumbnail.
            Picasso.with(getContext()).load(thumbnail).placeholder(R.drawable.youtube_item_placeholder)
                    .error(R.drawable.youtube_item_placeholder)
                    .resizeDimen(R.dimen.youtube_item_thumbnail_width, R.dimen.youtube_item_thumbnail_height)
                    .centerCrop().into(holder.thumbnail);
            return row;
        }
    }
}
