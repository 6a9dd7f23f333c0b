/*
 * Shows one conversation as a message list with a loading header above it, and keeps that list in
 * step with the conversation manager's callbacks while the fragment is resumed. onResume starts
 * InitTask off the main thread to fetch the user, the conversation and a page of messages.
 * handleInitTaskResult fills the title views and the adapter, sets initialized, and then
 * validateLoadEarlierMessages decides whether to show the header and ask the server for older
 * messages. When the user scrolls to the top, LoadEarlierMessagesTask fetches the page before the
 * oldest item, and addChatMessages merges it in while keeping the scroll position. onPause cancels
 * the tasks and drops the listeners, and isActive gates the callbacks until the next init
 * completes.
 */
package com.obnezo.app.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obnezo.app.ChatDateView;
import com.obnezo.app.ChatFragment;
import com.obnezo.app.ChatFragmentParent;
import com.obnezo.app.ChatInputHandler;
import com.obnezo.app.ChatItem;
import com.obnezo.app.ConvSettingsActivity;
import com.obnezo.app.R;
import com.obnezo.app.audio.AudioClipListener;
import com.obnezo.app.audio.AudioClipManager;
import com.obnezo.app.util.CircleTransform;
import com.obnezo.app.util.ListDialogFragment;
import com.obnezo.app.util.ListDialogItem;
import com.obnezo.app.util.ListDialogListener;
import com.obnezo.app.util.LocationManager;
import com.obnezo.app.util.MimeTypeHandler;
import com.obnezo.mw.sdk.app.MWManager;
import com.obnezo.mw.sdk.app.MWManagerListener;
import com.obnezo.mw.sdk.app.MWRequest;
import com.obnezo.mw.sdk.app.MWRequestError;
import com.obnezo.mw.sdk.data.MWMatch;
import com.obnezo.sdk.app.AppManager;
import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.app.ConversationListener;
import com.obnezo.sdk.app.ConversationManager;
import com.obnezo.sdk.app.RequestError;
import com.obnezo.sdk.app.UserManager;
import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.ChatMessage.ChatMessageStatus;
import com.obnezo.sdk.data.Conversation;
import com.obnezo.sdk.data.User;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class SingleChatFragment extends ListFragment
    implements ConversationListener, MWManagerListener, AudioClipListener,
        ListDialogListener, ChatFragment
{
    private static final String TAG = "app_SingleChatFragment";

    /**
     * Messages per page for the first load and for each earlier-page fetch;
     * validateLoadEarlierMessages also treats a result of at least this many as a sign that more
     * may exist.
     */
    private static final int PAGE_SIZE = 50;

    /**
     * Action codes carried by ListDialogItem and matched in onListDialogClicked.
     */
    private static final int DIALOG_DELETE_MESSAGE = 0;
    private static final int DIALOG_COPY_MESSAGE = 1;

    /**
     * Params are the conversation id and the page size. The result is [user, conversation,
     * messages, size], or null when there is no user, no conversation or no message list, or when
     * the task was cancelled between steps. handleInitTaskResult reads these entries by index, so
     * their order must stay the same.
     */
    private class InitTask extends AsyncTask<Object,Void,List<Object>> {
	@Override
	protected void onPreExecute() {}

	@Override
	protected List<Object> doInBackground(Object... params) {
	    List<Object> list = null;

	    String id = (String)params[0];
	    int size = (Integer)params[1];

	    UserManager um = AppManager.getUserManager();

	    User user = um.getUser();
	    // isCancelled is checked between the blocking fetches so that a cancel from onPause stops
	    // further work early.
	    if (user != null && !isCancelled()) {
		ConversationManager cm = AppManager.getConversationManager();
		Conversation conv = cm.getConversation(id, true);

		if (conv != null && !isCancelled()) {
		    // A null anchor id and a time of -1 are the same values handleScrolledToTop sends when
		    // the list is empty.
		    List<ChatMessage> messages = cm.getMessages(id, null, -1, size);
		    if (messages != null && !isCancelled()) {
			list = new ArrayList<Object>(3);
			list.add(user);
			list.add(conv);
			list.add(messages);
			// The requested size is passed back so the result handler can compare the loaded count
			// against it; on a resume of the same conversation this is the current adapter count,
			// not PAGE_SIZE.
			list.add(params[1]);
		    }
		}
	    }

	    return list;
	}

	@Override
	protected void onPostExecute(List<Object> list) {
	    handleInitTaskResult(list);
	    initTask = null;
	}

	@Override
	protected void onCancelled() {
	    // When cancelled, AsyncTask calls this instead of onPostExecute, so the field is still
	    // cleared and a later scroll or resume is not blocked.
	    initTask = null;
	}
    }

    /**
     * Params are the conversation id, the id of the oldest shown message (or null), and its
     * createdOn boxed as Long (-1 when the list is empty). While it runs, earlierTask is non-null,
     * and handleScrolledToTop uses that to avoid starting a second fetch.
     */
    private class LoadEarlierMessagesTask
	    extends AsyncTask<Object,Void,List<ChatMessage>> {
	@Override
	protected void onPreExecute() {}

	@Override
	protected List<ChatMessage> doInBackground(Object... params) {
	    ConversationManager conMan = AppManager.getConversationManager();
	    return conMan.getMessages(
		    (String)params[0], (String)params[1], (Long)params[2], PAGE_SIZE);
	}

	@Override
	protected void onPostExecute(List<ChatMessage> messages) {
	    handleEarlierMessagesResult(messages);
	    earlierTask = null;
	}

	@Override
	protected void onCancelled() {
	    earlierTask = null;
	}
    }

    /**
     * Sorts ascending by createdOn, so adapter position 0 is the oldest loaded message, which
     * handleScrolledToTop uses as the anchor. Comparing the values instead of subtracting them
     * keeps the long difference from overflowing the int result.
     */
    private class ChatItemComparator implements Comparator<ChatItem> {
	@Override
	public int compare(ChatItem lc, ChatItem rc) {
	    long leftCreatedOn = lc.message.createdOn;
	    long rightCreatedOn = rc.message.createdOn;
	    return leftCreatedOn < rightCreatedOn ? -1 : leftCreatedOn == rightCreatedOn ? 0 : 1;
	}
    }

    private Comparator<ChatItem> comparator = new ChatItemComparator();

    /**
     * Set only once handleInitTaskResult has filled user and conversation. Together with paused it
     * makes up isActive, so callbacks that dereference conversation wait for it.
     */
    private boolean initialized;
    /**
     * The pending loadEarlierMessages server request. While it is non-null, no other earlier-page
     * load starts, and the request callbacks match against it with equals.
     */
    private AppRequest request;

    private InitTask initTask;
    private LoadEarlierMessagesTask earlierTask;

    private TextView conversationTitle;
    private ImageView conversationAvatar;
    private TextView conversationInitials;

    private View header;
    private ChatDateView dateView;
    private AbsListView.OnScrollListener scrollListener;
    /**
     * True only during a touch scroll or a fling, so programmatic setSelection calls do not
     * trigger loads or date updates in handleScroll.
     */
    private boolean userScrolled;

    private SingleChatAdapter adapter;

    /**
     * Once true, no more earlier pages are fetched; it is reset only when resuming into a
     * different conversation.
     */
    private boolean oldestLoaded;
    /**
     * The list handed to the adapter; getChatItem and the middleware callbacks search it directly.
     */
    private List<ChatItem> chatItems;

    private User user;
    private Conversation conversation;

    private ChatFragmentParent fragmentParent;
    private ChatInputHandler chatInputHandler;
    private LocationManager locationManager;

    private MimeTypeHandler mtHandler;
    /**
     * Set in onPause and cleared in onResume; async results that arrive while paused are dropped.
     */
    private boolean paused;

    public static SingleChatFragment newInstance() {
	return new SingleChatFragment();
    }

    public SingleChatFragment() {}

    @Override
    public void onCreate(Bundle icicle) {
	super.onCreate(icicle);
	MWManager.getInstance().init(getActivity());
	this.chatItems = new ArrayList<ChatItem>();

	// Created once here and attached to the list each time onActivityCreated builds the view.
	this.scrollListener = new AbsListView.OnScrollListener() {
	    @Override
	    public void onScrollStateChanged(AbsListView view, int scrollState) {
		handleScrollStateChanged(view, scrollState);
	    }

	    @Override
	    public void onScroll(AbsListView view, int firstVisibleItem,
		    int visibleItemCount, int totalItemCount) {
		handleScroll(view, firstVisibleItem,
			visibleItemCount, totalItemCount);
	    }
	};
    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);

	Activity activity = getActivity();
	ListView lv = getListView();

	this.mtHandler = new MimeTypeHandler(activity);

	// The header is added before setListAdapter, as older ListView versions require. It shifts
	// every list position one above the matching adapter position.
	this.header = ((LayoutInflater)activity
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
		.inflate(R.layout.chat_header, null);
	lv.addHeaderView(this.header);

	this.adapter = new SingleChatAdapter(activity, this, this.mtHandler, this.chatItems);
	setListAdapter(this.adapter);

	this.dateView = (ChatDateView)activity.findViewById(R.id.dateview);

	// fragmentParent was set in onAttach, which runs before this method.
	this.chatInputHandler = new ChatInputHandler(this.fragmentParent, this);

	this.userScrolled = false;
	lv.setOnScrollListener(this.scrollListener);
    }

    @Override
    public void onPause() {
	super.onPause();

	// Set first so that callbacks arriving during teardown already see the fragment as inactive.
	this.paused = true;

	this.chatInputHandler.onPause();

	// The listener is cleared before disconnecting, so the adapter gets no location updates after
	// the pause.
	this.locationManager.setListener(null);
	this.locationManager.disconnect();

	ConversationManager cm = AppManager.getConversationManager();
	cm.removeListener(this);
	cm.setActiveConversation(null);

	// cancel(true) may interrupt the worker thread; each task's onCancelled then clears its own
	// field.
	if (this.initTask != null) {
	    this.initTask.cancel(true);
	}

	if (this.earlierTask != null) {
	    this.earlierTask.cancel(true);
	}

	AudioClipManager.getInstance().release();

	MWManager.getInstance().removeListener(this);
	// The middleware listener is gone, so no result will arrive here for items still flagged as
	// processing.
	resetProcessingMws();
    }

    @SuppressLint("NewApi")
    @Override
    public void onResume() {
	super.onResume();

	String cid = this.fragmentParent.getConversationId();
	this.paused = false;
	// Request callbacks were not received while paused, so the old request is forgotten and a new
	// earlier load can start.
	this.request = null;
	showHeader(false);

	// Example: returning to the same conversation with 120 items loaded reloads 120, so the list
	// does not shrink, and initialized stays true. A different conversation loads 50 and clears
	// oldestLoaded and initialized.
	int size = PAGE_SIZE;
	if (!isSameConversation(cid)) {
	    this.oldestLoaded = this.initialized = false;
	} else {
	    size = this.adapter.getCount();
	}

	this.locationManager.connect();
	this.locationManager.setListener(this.adapter);
	this.chatInputHandler.onResume();

	ConversationManager cm = AppManager.getConversationManager();
	cm.addListener(this);
	MWManager.getInstance().addListener(this);

	AudioClipManager audioMan = AudioClipManager.getInstance();
	audioMan.setAudioClipListener(this);

	EditText text = (EditText)getView().findViewById(R.id.text);
	text.requestFocus();

	this.initTask = new InitTask();

	// From Honeycomb on, plain execute runs on a serial executor, so the thread pool keeps this
	// load from queuing behind other AsyncTasks.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    this.initTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cid, size);
	} else {
	    this.initTask.execute(cid, size);
	}
    }

    private boolean isSameConversation(String newConversationId) {
	// False before the first load, when conversation is still null.
	return this.conversation != null
		&& this.conversation.id.equals(newConversationId);
    }

    @Override
    public void onAttach(Activity activity) {
	super.onAttach(activity);
	// The hosting activity must implement ChatFragmentParent, or this cast throws
	// ClassCastException.
	this.fragmentParent = (ChatFragmentParent)activity;
	this.locationManager = new LocationManager(activity);
    }

    public ChatFragmentParent getChatFragmentParent() {
	return this.fragmentParent;
    }

    @Override
    public void onDestroyView() {
	super.onDestroyView();

	this.header = null;
	this.dateView = null;

	this.conversationTitle = null;
	this.conversationAvatar = null;
	this.conversationInitials = null;

	// The input handler and adapter hold view state. They are destroyed with the view and rebuilt
	// in onActivityCreated.
	this.chatInputHandler.destroy();
	this.chatInputHandler = null;

	this.adapter.destroy();
	this.adapter = null;
    }

    @Override
    public void onDetach() {
	super.onDetach();
	this.fragmentParent = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	View root = inflater.inflate(R.layout.chat_fragment, container, false);

	this.conversationTitle = (TextView)root.findViewById(R.id.conversation_title);
	this.conversationAvatar = (ImageView)root.findViewById(R.id.conversation_avatar);
	this.conversationInitials = (TextView)root.findViewById(R.id.conversation_initials);

	View info = root.findViewById(R.id.conversation_info_layout);
	info.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View view) {
		handleInfoClicked();
	    }
	});

	return root;
    }

    @Override
    public void onConversationRequestFinished(AppRequest request, Bundle result) {
	// Only the request this fragment started counts. If the conversation is now marked as fully
	// cached, loading stops and the header is hidden.
	if (isActive() && request.equals(this.request)) {
	    this.request = null;

	    if (this.conversation.oldestCached) {
		this.oldestLoaded = true;
		showHeader(false);
	    }
	}
    }

    @Override
    public void onConversationRequestFailed(AppRequest request, RequestError error) {
	// The request is cleared so the next scroll to the top can retry, unless checkLoggedOut
	// reports a logout; in that case it stays set and blocks further loads.
	if (isActive() && request.equals(this.request)
		&& !this.fragmentParent.checkLoggedOut()) {
	    this.request = null;
	}
    }

    @Override
    public void onConversationStored(Conversation conv) {
	// The parent is told even while this fragment is inactive.
	this.fragmentParent.onConversationStored(conv);

	if (isActive() && conv.id.equals(this.conversation.id)) {
	    this.conversation = conv;
	    this.adapter.set(this.user, this.conversation);
	}
    }

    @Override
    public void onConversationDeleted(String conversationId) {
	// If the shown conversation was deleted, the parent reports an error. While inactive, even the
	// shown conversation's id goes to the parent's onConversationDeleted instead.
	if (isActive() && conversationId.equals(this.conversation.id)) {
	    this.fragmentParent.notifyError();
	} else {
	    this.fragmentParent.onConversationDeleted(conversationId);
	}
    }

    @Override
    public void onMessageReplaced(String tmpId, ChatMessage newMessage) {
	if (isActive()) {
	    // tmpId is the id the item was stored under. The row is redrawn at its old position first,
	    // and then the list is re-sorted because the new message carries its own createdOn.
	    ChatItem item = getChatItem(tmpId);
	    if (item != null) {
		item.message = newMessage;

		ListView lv = getListView();
		updateOneRow(lv, item);

		this.adapter.sort(this.comparator);
		this.adapter.notifyDataSetChanged();
	    }
	}
    }

    @Override
    public void onMessagesStored(String conversationId, List<ChatMessage> messages) {
	if (isActive() && conversationId.equals(this.conversation.id)) {
	    addChatMessages(messages);
	}
    }

    @Override
    public void onMessagesDeleted(List<String> messageIds) {
	if (isActive()) {
	    // Notifications are suppressed during the removals, so the list refreshes once at the end.
	    this.adapter.setNotifyOnChange(false);

	    for (String id : messageIds) {
		ChatItem item = getChatItem(id);
		if (item != null) {
		    this.adapter.remove(item);
		}
	    }

	    this.adapter.notifyDataSetChanged();
	}
    }

    @Override
    public void onMessageStateChanged(String conversationId, String messageId,
	    ChatMessageStatus status) {
	if (isActive() && this.conversation.id.equals(conversationId)) {
	    ChatItem item = getChatItem(messageId);
	    if (item != null) {
		// The status is changed in place on the shared message object.
		item.message.status = status;
		this.adapter.notifyDataSetChanged();
	    }
	}
    }

    LocationManager getLocationManager() {
	return this.locationManager;
    }

    void onMessageResend(ChatMessage message) {
	ConversationManager cm = AppManager.getConversationManager();
	cm.resendMessage(message.id);
    }

    @Override
    public boolean isActive() {
	return !this.paused && this.initialized;
    }

    @Override
    public Fragment getFragment() {
	return this;
    }

    @Override
    public View getRootView() {
	return getView();
    }

    /**
     * There are three cases: an empty list is filled directly. If the last item is on screen
     * (lastVisible == count because of the header), the list stays pinned to the bottom. Otherwise
     * the first visible row keeps its offset. Example: with 30 items, list positions 1 to 30 hold
     * them; lastVisible 30 means the newest is showing.
     */
    private void addChatMessages(List<ChatMessage> buf) {
	ListView lv = getListView();

	int count = this.adapter.getCount();
	int firstVisible = lv.getFirstVisiblePosition();
	int lastVisible = lv.getLastVisiblePosition();

	if (count == 0) {
	    replaceChatMessages(buf);
	} else if (lastVisible == count) {
	    View v = lv.getChildAt(lv.getChildCount() - 1);
	    int bottom = v.getBottom();
	    // The list jumps to the bottom when a pending message arrived or when the last row's
	    // bottom edge was fully inside the list.
	    if (replaceChatMessages(buf) || bottom <= lv.getHeight()) {
		// List position count is the last item, because the header occupies position 0.
		lv.setSelection(this.adapter.getCount());
	    }
	} else {
	    // Adapter position firstVisible is list position firstVisible + 1, the row drawn as
	    // child 1, so item and top describe the same row.
	    ChatItem item = this.adapter.getItem(firstVisible);

	    View v;
	    int top = ((v = lv.getChildAt(1)) != null) ? v.getTop() : 0;
	    if (replaceChatMessages(buf)) {
		lv.setSelection(this.adapter.getCount());
	    } else {
		int position = this.adapter.getPosition(item);
		// Adding 1 turns the adapter position back into a list position, so the same message stays
		// at the same top offset after older items are inserted above it.
		lv.setSelectionFromTop(position + 1, top);
	    }
	}
    }

    /**
     * Merges by message id: an existing item gets the new message and an unknown id becomes a new
     * item. Returns true if any incoming message is PENDING, which callers use to scroll to the
     * bottom.
     */
    private boolean replaceChatMessages(List<ChatMessage> items) {
	this.adapter.setNotifyOnChange(false);
	boolean pending = false;

	for (ChatMessage m : items) {
	    ChatItem item = getChatItem(m.id);
	    if (item != null) {
		item.message = m;
	    } else {
		this.adapter.add(new ChatItem(m));
	    }

	    if (m.status == ChatMessageStatus.PENDING) {
		pending = true;
	    }
	}

	this.adapter.sort(this.comparator);
	this.adapter.notifyDataSetChanged();
	// Auto-notify is turned back on so later single add or remove calls refresh the list.
	this.adapter.setNotifyOnChange(true);

	return pending;
    }

    private void handleScrollStateChanged(AbsListView view, int scrollState) {
	switch (scrollState) {
	case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
	case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
	    this.userScrolled = true;
	    break;
	default:
	    // The idle state ends user scrolling, so programmatic moves after this are ignored by
	    // handleScroll.
	    this.userScrolled = false;
	}
    }

    private void handleScroll(AbsListView view, int firstVisibleItem,
	    int visibleItemCount, int totalItemCount) {
	if (this.userScrolled) {
	    // Position 0 is the header row, so seeing it means the user has reached the top.
	    if (firstVisibleItem == 0) {
		handleScrolledToTop();
	    } else if (this.adapter.getCount() > 0) {
		// Subtracting 1 turns the list position into an adapter position; for example,
		// firstVisibleItem 5 shows adapter item 4's date.
		ChatItem item = this.adapter.getItem(Math.max(0, firstVisibleItem - 1));
		this.dateView.notifyScroll(item.message.createdOn,
				firstVisibleItem, getResources());
	    }
	}
    }

    ChatInputHandler getChatInputHandler() {
	return this.chatInputHandler;
    }

    @SuppressLint("NewApi")
    private void handleScrolledToTop() {
	if (isActive()) {
	    this.dateView.close();

	    // A fetch starts only when no local task is running, no server request is pending and the
	    // oldest message has not been reached.
	    if (this.earlierTask == null
		    && this.request == null
		    && !this.oldestLoaded) {
		String id = null;
		long createdOn = -1;

		// Because of the ascending sort, item 0 is the oldest and serves as the anchor; an empty
		// list sends null and -1.
		if (this.adapter.getCount() > 0) {
		    ChatItem ci = this.adapter.getItem(0);
		    id = ci.message.id;
		    createdOn = ci.message.createdOn;
		}

		this.earlierTask = new LoadEarlierMessagesTask();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    // AsyncTask params are Objects, so the time is boxed here and cast back to Long in
		    // doInBackground.
		    this.earlierTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.conversation.id, id, new Long(createdOn));
		} else {
		    this.earlierTask.execute(this.conversation.id, id, new Long(createdOn));
		}
	    }
	}
    }

    private void handleInfoClicked() {
	if (isActive()) {
	    Activity activity = getActivity();
	    Intent intent = new Intent(activity, ConvSettingsActivity.class);
	    // Passes the conversation id, its display title and its group flag to the settings screen.
	    intent.putExtra("conversationid", this.conversation.id);
	    intent.putExtra("title", getConversationTitle());
	    intent.putExtra("isgroup", this.conversation.isGroup);
	    startActivity(intent);
	}
    }

    /**
     * The header and the progress bar are switched together. A null header, after onDestroyView,
     * makes this a no-op, and showing an already visible header does nothing.
     */
    private void showHeader(boolean show) {
	if (this.header != null) {
	    if (!show) {
		this.header.setVisibility(View.GONE);
		getView().findViewById(R.id.progressbar).setVisibility(View.GONE);
	    } else if (this.header.getVisibility() != View.VISIBLE) {
		this.header.setVisibility(View.VISIBLE);
		getView().findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
	    }
	}
    }

    String getConversationTitle() {
	// This needs both user and conversation, so it is only valid after init. An empty title falls
	// back to a string chosen by the group flag.
	String title = this.conversation.getTitle(this.user.id);

	Resources res = getResources();
	if (title.length() == 0) {
	    title = res.getString(this.conversation.isGroup
		    ? R.string.app_conversations_groupname_empty
		    : R.string.app_conversations_title_empty);
	}

	return title;
    }

    /**
     * Replaces the whole list, unlike replaceChatMessages, which merges. It scrolls to the bottom
     * only if a message is pending.
     */
    private void insertChatMessages(List<ChatMessage> buf) {
	this.adapter.setNotifyOnChange(false);
	this.adapter.clear();
	boolean pending = false;

	for (ChatMessage m : buf) {
	    this.adapter.add(new ChatItem(m));

	    if (m.status == ChatMessageStatus.PENDING) {
		pending = true;
	    }
	}

	this.adapter.sort(this.comparator);
	this.adapter.notifyDataSetChanged();
	this.adapter.setNotifyOnChange(true);

	if (pending) {
	    getListView().setSelection(this.adapter.getCount());
	}
    }

    private void handleInitTaskResult(List<Object> data) {
	// A result that arrives after onPause is dropped; the next onResume starts a fresh InitTask.
	if (!this.paused) {
	    int pageSize;

	    if (data == null) {
		this.fragmentParent.notifyError();
		return;
	    }

	    this.user = (User)data.get(0);
	    this.conversation = (Conversation)data.get(1);
	    List<ChatMessage> buf = (List<ChatMessage>)data.get(2);
	    pageSize = (Integer)data.get(3);

	    // Tells the manager which conversation is on screen; onPause clears this again with null.
	    AppManager.getConversationManager().setActiveConversation(this.conversation.id);

	    this.conversationTitle.setText(getConversationTitle());
	    this.conversationInitials.setText(this.conversation.getInitials(this.user.id).toUpperCase());
	    // The old bitmap is cleared and Picasso loads with noPlaceholder, so a previous
	    // conversation's avatar does not linger while the new one loads.
	    this.conversationAvatar.setImageBitmap(null);

	    Picasso.with(getActivity()).load(this.conversation.avatarUrl)
		    .noPlaceholder()
		    .transform(new CircleTransform())
		    .into(this.conversationAvatar);

	    this.adapter.set(this.user, this.conversation);
	    insertChatMessages(buf);

	    // initialized is set only after the adapter is filled, so isActive lets callbacks through
	    // only once conversation is set.
	    this.initialized = true;
	    validateLoadEarlierMessages(this.adapter.getCount(), pageSize);
	}
    }

    private void testAttachments() {
	try {
	    AppManager.getInstance();
	    ConversationManager man = AppManager.getConversationManager();

	    JSONObject contact = new JSONObject("{contact='foo alert'}");
	    man.shareContact(this.conversation.id, contact);

	    JSONObject call = new JSONObject("{call='+15555550100'}");
	    man.setupCall(this.conversation.id, call);

	    man.sendRawAttachment(this.conversation.id, "text/plain",
		    "hello test", null);
	} catch (JSONException e) {
	    Log.i(TAG, "testAttachments: " + e.toString());
	}
    }

    private void handleEarlierMessagesResult(List<ChatMessage> messages) {
	// No list comes back when the storage can't be read; the next scroll asks again.
	if (!this.paused && messages != null) {
	    addChatMessages(messages);
	    validateLoadEarlierMessages(messages.size(), PAGE_SIZE);
	}
    }

    /**
     * Decides whether more history can exist. Example: 50 loaded of 50 asked shows the header, and
     * the next scroll to the top fetches locally. With 20 of 50 and oldestCached true, loading is
     * done. With 20 of 50 and oldestCached false, the header shows and the server is asked for
     * another PAGE_SIZE.
     */
    private void validateLoadEarlierMessages(int size, int pageSize) {
	if (this.oldestLoaded) {
	    showHeader(false);
	} else if (size >= pageSize) {
	    showHeader(true);
	} else if (this.conversation.oldestCached) {
	    this.oldestLoaded = true;
	    showHeader(false);
	} else {
	    showHeader(true);

	    ConversationManager cm = AppManager.getConversationManager();
	    this.request = cm.loadEarlierMessages(this.conversation.id, PAGE_SIZE);
	}
    }

    /**
     * Redraws a single visible row without a full data refresh. Example: adapter index 4 is list
     * position 5; with first visible 3 it is child 2. Returns false when the row is off screen,
     * and that row is redrawn when it is next bound.
     */
    private boolean updateOneRow(ListView lv, ChatItem item) {
	boolean updated = false;

	int first = lv.getFirstVisiblePosition();
	int last = lv.getLastVisiblePosition();
	int index = this.adapter.getPosition(item);
	// list view positions are shifted by one because of the header view
	if (++index >= first && index <= last) {
	    View view = lv.getChildAt(index - first);
	    this.adapter.updateView(view, item, index - 1);
	    updated = true;
	}

	return updated;
    }

    @Override
    public void onMessageProcessed(String messageId, String conversationId, ArrayList<MWMatch> matches) {
	// conversationId is not checked; the lookup by message id finds nothing for messages that are
	// not loaded.
	if (!this.paused) {
	    ListView lv = getListView();

	    ChatItem item = getChatItem(messageId);
	    if (item != null) {
		item.matches = matches;
		item.isProcessingMws = false;
		// The row is redrawn only when there are matches to show; an empty result just clears the
		// processing flag.
		if (item.matches.size() > 0) {
		    updateOneRow(lv, item);
		}
	    }
	}
    }

    @Override
    public void onAudioClipModified(ChatItem item) {
	ListView lv = getListView();
	// Redraws the row whose clip state changed.
	updateOneRow(lv, item);
    }

    @Override
    public void onAudioClipError(ChatItem item, int what, int extra, Exception e) {
	Toast.makeText(getActivity(), getString(R.string.app_network_error), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestFinished(MWRequest request) {
    }

    @Override
    public void onRequestFailed(MWRequest request, String messageId, MWRequestError error) {
	// Clears the processing flag for the failed message; the row is not redrawn here.
	for (ChatItem ci : chatItems) {
	    if (ci.message.id.equals(messageId)) {
		ci.isProcessingMws = false;
	    }
	}
    }

    private void resetProcessingMws() {
	for (ChatItem ci : chatItems) {
	    ci.isProcessingMws = false;
	}
    }

    /**
     * Linear search by message id; returns null when the message is not loaded or was removed.
     */
    private ChatItem getChatItem(String chatMessageId) {
	for (ChatItem ci : chatItems) {
	    if (ci.message.id.equals(chatMessageId)) {
		return ci;
	    }
	}
	return null;
    }

    public void onMessageLongClicked(ChatMessage message) {
	Resources res = getResources();
	ArrayList<ListDialogItem> items = new ArrayList<ListDialogItem>();

	// Delete is always offered, and copy is offered only for messages without an attachment.
	// Because this fragment is the target, the choice comes back through onListDialogClicked with
	// the message id.
	items.add(new ListDialogItem(DIALOG_DELETE_MESSAGE, res.getString(R.string.app_dialog_item_delete_message)));

	if (!message.isAttachmentMessage()) {
	    items.add(new ListDialogItem(DIALOG_COPY_MESSAGE, res.getString(R.string.app_dialog_item_copy_message)));
	}

	if (items.size() == 0) {
	    return;
	}

	String title = getConversationTitle();

	ListDialogFragment f = ListDialogFragment.newInstance(title, message.id, items);
	f.setTargetFragment(this, 0);
	f.show(getActivity().getSupportFragmentManager(), "dialog");
    }

    private void showConfirmDialog(final String messageId) {
	Resources res = getResources();
	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

	builder.setMessage(res.getString(R.string.app_dialog_message_delete));

	// Only the positive button acts; handleDeleteMessage asks the manager and does not touch the
	// adapter itself.
	builder.setPositiveButton(R.string.app_button_yes, new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
		handleDeleteMessage(messageId);
	    }
	});

	builder.setNegativeButton(R.string.app_button_no, new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {}
	});

	builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    @Override
	    public void onCancel(DialogInterface dialog) {}
	});

	builder.show();
    }

    private void handleDeleteMessage(String messageId) {
	ConversationManager cm = AppManager.getConversationManager();
	cm.deleteMessage(messageId);
    }

    @Override
    public void onListDialogClicked(String title, String messageId, ListDialogItem item) {
	// The switch dispatches on the action code from the ListDialogItem that was built in
	// onMessageLongClicked.
	switch (item.action) {
	case DIALOG_DELETE_MESSAGE:
	    showConfirmDialog(messageId);
	    break;

	case DIALOG_COPY_MESSAGE:
	    ChatItem chatItem = getChatItem(messageId);
	    if (chatItem == null) {
		// The message was deleted or the list reloaded while the dialog was open.
		break;
	    }
	    ClipboardManager cbm = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
	    // Copies the message body as plain text under the label "Clip".
	    ClipData clip = ClipData.newPlainText("Clip", chatItem.message.body);
	    cbm.setPrimaryClip(clip);
	    Toast.makeText(getActivity(), getResources().getString(R.string.app_toast_message_copied), Toast.LENGTH_SHORT).show();
	    break;

	default:
	    break;
	}
    }
}
