package com.obnezo.app.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnezo.app.ChatItem;
import com.obnezo.app.ImageActivity;
import com.obnezo.app.PlaceDetailActivity;
import com.obnezo.app.R;
import com.obnezo.app.VideoActivity;
import com.obnezo.app.WebActivity;
import com.obnezo.app.audio.AudioClipItem;
import com.obnezo.app.audio.AudioClipManager;
import com.obnezo.app.audio.AudioClipView;
import com.obnezo.app.emojis.EmojiHandler;
import com.obnezo.app.util.AttachmentClickListener;
import com.obnezo.app.util.DateTimeUtil;
import com.obnezo.app.util.LocationManager;
import com.obnezo.app.util.LocationManagerListener;
import com.obnezo.app.util.MessagingTextView;
import com.obnezo.app.util.MimeTypeHandler;
import com.obnezo.app.util.MultilineAwareMovementMethod;
import com.obnezo.app.util.RoundedTransformation;
import com.obnezo.app.util.URLSpanNoUnderline;
import com.obnezo.mw.sdk.app.MWManager;
import com.obnezo.mw.sdk.data.MWMatch;
import com.obnezo.mw.sdk.data.MWMessage;
import com.obnezo.mw.sdk.util.MWClickListener;
import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.ChatMessage.ChatMessageStatus;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.Conversation;
import com.obnezo.sdk.data.MessageAttachment;
import com.obnezo.sdk.data.User;
import com.obnezo.sdk.util.ValueUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

class SingleChatAdapter extends ArrayAdapter<ChatItem>
		implements MWClickListener, AttachmentClickListener, LocationManagerListener {

	private class ViewHolder {
		View dateLayout;
		TextView date;
		View top;
		TextView time;
		TextView sender;
		ImageView status;
		Button resend;
		String messageId;
		int type;

		/**
		 * type records which layout the row was inflated for; updateView checks it before
		 * refilling.
		 */
		ViewHolder(int type, View row) {
			this.type = type;
			top = row.findViewById(R.id.top_space);
			date = (TextView) row.findViewById(R.id.date);
			sender = (TextView) row.findViewById(R.id.sender);
			status = (ImageView) row.findViewById(R.id.status);
			time = (TextView) row.findViewById(R.id.time);
			dateLayout = row.findViewById(R.id.date_layout);
			resend = (Button) row.findViewById(R.id.resend);
		}
	}

	private class SystemMessageHolder extends ViewHolder {

		MessagingTextView body;

		SystemMessageHolder(int type, View row) {
			super(type, row);
			body = (MessagingTextView) row.findViewById(R.id.body);
		}

	}

	private class TextViewHolder extends ViewHolder {
		MessagingTextView body;
		View textLayout;

		TextViewHolder(int type, View row) {
			super(type, row);
			body = (MessagingTextView) row.findViewById(R.id.body);
			textLayout = row.findViewById(R.id.text_layout);
		}
	}

	private class PlaceViewHolder extends ViewHolder {
		ImageView place;

		PlaceViewHolder(int type, View row) {
			super(type, row);
			place = (ImageView) row.findViewById(R.id.place);
		}
	}

	private class AudioViewHolder extends ViewHolder {
		AudioClipView audio;

		AudioViewHolder(int type, View row) {
			super(type, row);
			audio = (AudioClipView) row.findViewById(R.id.audionote);
		}

	}

	private class VideoViewHolder extends ViewHolder {
		ImageView video;

		VideoViewHolder(int type, View row) {
			super(type, row);
			video = (ImageView) row.findViewById(R.id.video);
		}
	}

	private class ImageViewHolder extends ViewHolder {
		ImageView image;

		ImageViewHolder(int type, View row) {
			super(type, row);
			image = (ImageView) row.findViewById(R.id.image);
		}
	}

	private class StickerViewHolder extends ViewHolder {
		ImageView sticker;

		StickerViewHolder(int type, View row) {
			super(type, row);
			sticker = (ImageView) row.findViewById(R.id.sticker);
		}
	}

	private static final int VIEW_LEFT_TEXT = 0;
	private static final int VIEW_RIGHT_TEXT = 1;
	private static final int VIEW_LEFT_IMAGE = 2;
	private static final int VIEW_RIGHT_IMAGE = 3;
	private static final int VIEW_SYSTEM_MESSAGE = 4;
	private static final int VIEW_LEFT_AUDIO = 5;
	private static final int VIEW_RIGHT_AUDIO = 6;
	private static final int VIEW_LEFT_VIDEO = 7;
	private static final int VIEW_RIGHT_VIDEO = 8;
	private static final int VIEW_LEFT_PLACE = 9;
	private static final int VIEW_RIGHT_PLACE = 10;
	private static final int VIEW_LEFT_STICKER = 11;
	private static final int VIEW_RIGHT_STICKER = 12;

	private static final String TAG = "app_ChatAdapter";

	private SingleChatFragment fragment;
	private User user;
	private Conversation conversation;
	private int mwColor;
	private float emojiSize;
	private MimeTypeHandler mtHandler;

	public SingleChatAdapter(Context context, SingleChatFragment fragment, MimeTypeHandler mtHandler,
			List<ChatItem> chatItems) {
		// A layout resource of 0 is passed because getView inflates its own layout for each view
		// type.
		super(context, 0, chatItems);
		this.fragment = fragment;
		this.mtHandler = mtHandler;
		this.mwColor = context.getResources().getColor(R.color.mw_link_color);
		this.emojiSize = context.getResources().getDimension(R.dimen.emoji_chatmsg);
	}

	/**
	 * sets current user and conversation input
	 */
	public void set(User u, Conversation c) {
		user = u;
		conversation = c;
	}

	@Override
	public void notifyLocationManagerConnected() {
		// Redraw so rows that skipped magic word processing while the location manager was
		// connecting can request it now.
		if (fragment.isActive()) {
			notifyDataSetChanged();
		}
	}

	@Override
	public void notifyLocationManagerError() {
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of VIEW_ constants. Adding a view type means raising this count
		// and adding a case in getItemType, getView and fillChatMessageView.
		return 13;
	}

	@Override
	public int getItemViewType(int position) {
		return getItemType(getItem(position));
	}

	/**
	 * call to release the fragment reference
	 */
	public void destroy() {
		// Methods that reach the fragment must not run after this call.
		fragment = null;
	}

	/**
	 * This method gets passed a ChatItem and determines what type of row it is.
	 * Messages sent by the current user use the right-side views, others the
	 * left-side views.
	 * 
	 * @param ci
	 *            The ChatItem containing the data
	 * @return The view type of the row
	 */
	private int getItemType(ChatItem ci) {
		ChatMessage m = ci.message;
		// Every branch below must yield a value from 0 to 12, since getViewTypeCount reports 13
		// types and the list uses the type as an index into its recycling pools. A null senderId
		// falls to the left side. The user must be set through set() before any row is drawn.
		boolean right = user.id.equals(m.senderId);
		int type = 0;
		if (m.isSystemMessage()) {
			type = VIEW_SYSTEM_MESSAGE;
		} else if (m.isAttachmentMessage()) {
			MessageAttachment a = m.attachment;			
			switch (a.type) {
			case PLACE:
				//If the current user is the sender of the message it's their view type,
				//otherwise it's a type someone else.
				type = right ? VIEW_RIGHT_PLACE : VIEW_LEFT_PLACE;
				break;
			case CALL:
			case CONTACT:
				// This overwrites the message body with the attachment url as a side effect.
				// getView asks for the type before filling the row, so the text row always finds
				// the url in the body by the time setBodyText runs.
				m.body = a.url;
				type = right ? VIEW_RIGHT_TEXT : VIEW_LEFT_TEXT;
				break;
			case STICKER:
				type = right ? VIEW_RIGHT_STICKER : VIEW_LEFT_STICKER;
				break;
			default:
				if (mtHandler.isAudioMimeType(a.mimeType)) {
					type = right ? VIEW_RIGHT_AUDIO : VIEW_LEFT_AUDIO;
				} else if (mtHandler.isVideoMimeType(a.mimeType)) {
					type = right ? VIEW_RIGHT_VIDEO : VIEW_LEFT_VIDEO;
				} else if (mtHandler.isImageMimeType(a.mimeType)) {
					type = right ? VIEW_RIGHT_IMAGE : VIEW_LEFT_IMAGE;
				} else {
					// unknown attachments are shown as their url in a text row
					m.body = a.url;
					type = right ? VIEW_RIGHT_TEXT : VIEW_LEFT_TEXT;
				}	
			}
		} else {
			type = right ? VIEW_RIGHT_TEXT : VIEW_LEFT_TEXT;
		}
		return type;
	}

	/**
	 * Using the just determined type, this method gets passed the type of view
	 * to return. createOn date is used for grouping items together.
	 */
	@Override
	public View getView(int position, View row, ViewGroup parent) {
		int type;
		boolean showDate;
		boolean showSender;
		boolean showTop = false;
		ChatItem prev;
		// Only the bottom row counts as last; setStateIcon uses this to show the sent mark on that
		// row alone.
		boolean lastMsg = (position + 1) == this.getCount();

		ChatItem curr = getItem(position);

		if (position > 0) {
			prev = getItem(position - 1);
			// For example, if the previous message was sent yesterday at 23:50 and this one today
			// at 00:05, the date header is shown, and with it the sender.
			showDate = !ValueUtils.isSameDay(prev.message.createdOn, curr.message.createdOn);
			if (showDate) {
				showSender = true;
			} else {
				showSender = !curr.message.sameSender(prev.message);
			}
			// Extra top space is shown only when the sender changes within the same day; a date
			// header already separates the rows.
			showTop = !showDate && showSender;
		} else {
			// The first row has no predecessor, so it always shows the date and the sender.
			showDate = true;
			showSender = true;
		}
		ViewHolder holder = null;
		type = getItemViewType(position);
		if (row == null) {
			LayoutInflater inflater = fragment.getActivity().getLayoutInflater();
			// Every type that getItemType can return needs a case here; otherwise row and holder
			// stay null.
			switch (type) {
			case VIEW_LEFT_TEXT:
				row = inflater.inflate(R.layout.chat_text_left, parent, false);
				holder = new TextViewHolder(type, row);
				break;
			case VIEW_RIGHT_TEXT:
				row = inflater.inflate(R.layout.chat_text_right, parent, false);
				holder = new TextViewHolder(type, row);
				break;
			case VIEW_LEFT_IMAGE:
				row = inflater.inflate(R.layout.chat_image_left, parent, false);
				holder = new ImageViewHolder(type, row);
				break;
			case VIEW_RIGHT_IMAGE:
				row = inflater.inflate(R.layout.chat_image_right, parent, false);
				holder = new ImageViewHolder(type, row);
				break;
			case VIEW_SYSTEM_MESSAGE:
				row = inflater.inflate(R.layout.chat_system_message, parent, false);
				holder = new SystemMessageHolder(type, row);
				break;
			case VIEW_LEFT_AUDIO:
				row = inflater.inflate(R.layout.chat_audio_left, parent, false);
				holder = new AudioViewHolder(type, row);
				break;
			case VIEW_RIGHT_AUDIO:
				row = inflater.inflate(R.layout.chat_audio_right, parent, false);
				holder = new AudioViewHolder(type, row);
				break;
			case VIEW_LEFT_VIDEO:
				row = inflater.inflate(R.layout.chat_video_left, parent, false);
				holder = new VideoViewHolder(type, row);
				break;
			case VIEW_RIGHT_VIDEO:
				row = inflater.inflate(R.layout.chat_video_right, parent, false);
				holder = new VideoViewHolder(type, row);
				break;
			case VIEW_LEFT_PLACE:
				row = inflater.inflate(R.layout.chat_place_left, parent, false);
				holder = new PlaceViewHolder(type, row);
				break;
			case VIEW_RIGHT_PLACE:
				row = inflater.inflate(R.layout.chat_place_right, parent, false);
				holder = new PlaceViewHolder(type, row);
				break;
			case VIEW_LEFT_STICKER:
				row = inflater.inflate(R.layout.chat_sticker_left, parent, false);
				holder = new StickerViewHolder(type, row);
				break;
			case VIEW_RIGHT_STICKER:
				row = inflater.inflate(R.layout.chat_sticker_right, parent, false);
				holder = new StickerViewHolder(type, row);
				break;
			}
			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}

		if (curr != null && holder != null) {
			fillChatMessageView(type, holder, curr, showSender, showDate, showTop, false, lastMsg);
			// The id is stored only after the fill. The fill therefore sees the message the row
			// showed before, and it reuses the old drawable only when the row is redrawn for the
			// same message.
			holder.messageId = curr.message.id;
		}

		return row;
	}

	/**
	 * This method takes over for getView() when we want to update the status or
	 * time of the message in a row.
	 */
	void updateView(View row, ChatItem curr, int position) {
		boolean showDate;
		boolean showSender;
		boolean showTop = false;
		ChatItem prev;

		boolean lastMsg = (position + 1) == this.getCount();

		if (position > 0) {
			prev = getItem(position - 1);
			showDate = !ValueUtils.isSameDay(prev.message.createdOn, curr.message.createdOn);
			if (showDate) {
				showSender = true;
			} else {
				showSender = !curr.message.sameSender(prev.message);
			}
			showTop = !showDate && showSender;
		} else {
			showDate = true;
			showSender = true;
		}

		ViewHolder holder = (ViewHolder) row.getTag();
		if (holder != null) {
			int type = getItemType(curr);
			// A recycled row can hold a holder of another subclass. fillChatMessageView casts the
			// holder by type, so refilling with a different type would throw a ClassCastException.
			// Rows of another type are left for the next getView.
			if (type == holder.type) {
				// The id is stored before the fill, so the fill methods always find the same
				// message id and keep the drawable already shown as the Picasso placeholder while
				// the image reloads.
				holder.messageId = curr.message.id;
				fillChatMessageView(type, holder, curr, showSender, showDate, showTop, true, lastMsg);
			}
		}
	}

	/**
	 * This method fills a TextView with the message body, adding emojis and
	 * magic word spans.
	 * 
	 * @param ci
	 *            The ChatItem
	 * @param tv
	 *            The TextView that will be filled out
	 */
	private void setBodyText(ChatItem ci, TextView tv) {
		if (!ci.message.isSystemMessage() && !TextUtils.isEmpty(ci.message.body)) {
			SpannableString s = ci.getSpannableString();
			// The SpannableString is cached on the ChatItem, so emoji spans are added only once
			// per item and not on every rebind.
			if (!ci.emojiAdded) {
				EmojiHandler.addEmojis(getContext(), s, emojiSize);
				ci.emojiAdded = true;
			}

			// Pending and failed messages are not sent for magic word processing; they get emojis
			// only.
			if (ci.message.status == ChatMessageStatus.PENDING || ci.message.status == ChatMessageStatus.FAILED) {
				// we are waiting for the message
			} else if (ci.matches == null) {
				if (!ci.isProcessingMws) {
					loadMWContent(ci);
				}
			} else if (!ci.mwAdded) {
				// Spans are added once when the result arrives; an empty result only sets the
				// flag.
				if (ci.matches.size() > 0) {
					addMWSpans(s, mwColor, ci.matches, this);
				}
				ci.mwAdded = true;
			}
			tv.setText(ci.spanString);
		} else {
			tv.setText(ci.message.body);
		}
	}

	/**
	 * This method sends the message to the MWManager for magic word processing,
	 * together with the current location if one is known.
	 * 
	 * @param ci
	 *            The message
	 */
	private void loadMWContent(ChatItem ci) {
		ChatMessage message = ci.message;
		final LocationManager locationManager = fragment.getLocationManager();
		// While the location manager is connecting nothing is sent and isProcessingMws stays
		// false. notifyLocationManagerConnected redraws the list, which brings rows back here to
		// retry.
		if (!locationManager.isConnecting()) {
			MWMessage m = new MWMessage(message.id, message.conversationId, message.senderId, message.body,
					message.createdOn);
			Location location = locationManager.getLocation();
			if (location != null) {
				MWManager.getInstance().processMessage(m, location.getLatitude(), location.getLongitude(), false);
			} else {
				// With no known location, -1 is passed for both latitude and longitude.
				MWManager.getInstance().processMessage(m, -1, -1, false);
			}
			ci.isProcessingMws = true;
		}
	}

	/**
	 * Method sits in the middle and figures out what type of view we have. Then
	 * decides how to fill it using the fill methods.
	 */
	private void fillChatMessageView(int type, ViewHolder holder, ChatItem ci, boolean showSender, boolean showDate,
			boolean showTop, boolean update, boolean lastMessage) {
		switch (type) {
		case VIEW_LEFT_TEXT:
		case VIEW_RIGHT_TEXT:
			fillText(type, (TextViewHolder) holder, ci, showSender, showDate, showTop, lastMessage);
			break;
		case VIEW_LEFT_IMAGE:
		case VIEW_RIGHT_IMAGE:
			fillImage(type, (ImageViewHolder) holder, ci, showSender, showDate, showTop, update, lastMessage);
			break;
		case VIEW_SYSTEM_MESSAGE:
			fillSystemMessage((SystemMessageHolder) holder, ci, showSender, showDate, showTop);
			break;
		case VIEW_LEFT_AUDIO:
		case VIEW_RIGHT_AUDIO:
			fillAudio(type, (AudioViewHolder) holder, ci, showSender, showDate, showTop, lastMessage);
			break;
		case VIEW_LEFT_VIDEO:
		case VIEW_RIGHT_VIDEO:
			fillVideo(type, (VideoViewHolder) holder, ci, showSender, showDate, showTop, update, lastMessage);
			break;
		case VIEW_LEFT_PLACE:
		case VIEW_RIGHT_PLACE:
			fillPlace(type, (PlaceViewHolder) holder, ci, showSender, showDate, showTop, update, lastMessage);
			break;
		case VIEW_LEFT_STICKER:
		case VIEW_RIGHT_STICKER:
			fillSticker(type, (StickerViewHolder) holder, ci, showSender, showDate, showTop, update, lastMessage);
			break;
		}
	}

	/**
	 * This method gets us the little checkmark and updates to let us know the
	 * sending state of the message.
	 */
	private void setStateIcon(ViewHolder holder, ChatItem ci, boolean lastMessage) {
		if (holder.status != null) {
			int icon = -1;
			switch (ci.message.status) {
			case TRANSCODING:
			case PENDING:
				icon = R.drawable.chat_indicator_pending;
				break;
			case RECEIVED:
			case SENT:
			case READ:
			case DELIVERED:
				// Sent, delivered, read and received states show the mark only on the last
				// message; other rows show no icon.
				if (lastMessage) {
					icon = R.drawable.chat_indicator_sent;
				}
				break;
			case FAILED:
				icon = R.drawable.chat_indicator_failed;
				break;
			default:
				break;
			}

			// -1 means no icon. The view is set to GONE so it takes up no room in the row.
			if (icon == -1) {
				holder.status.setImageDrawable(null);
				holder.status.setVisibility(View.GONE);
			} else {
				holder.status.setImageResource(icon);
				holder.status.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * This function comes in and updates the time at the end of each message.
	 */
	private void setTime(ViewHolder holder, ChatItem ci) {
		String text = DateUtils.formatDateTime(getContext(), ci.message.createdOn, DateUtils.FORMAT_SHOW_TIME);

		holder.time.setText(text);
	}

	/**
	 * This method sets the date object of the row.
	 */
	private void setDate(ViewHolder holder, ChatItem ci, boolean showDate) {
		if (holder.date != null) {
			// Layouts without a date view skip this; a row that has a date view is expected to
			// have a date layout as well.
			if (showDate) {
				holder.dateLayout.setVisibility(View.VISIBLE);
				String date = DateTimeUtil.getConversationsDateString(ci.message.createdOn, fragment.getResources(),
						getContext(), false);
				holder.date.setText(date);
			} else {
				holder.dateLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * This method sets the name of who sent the message in a group
	 * conversation, looked up by the sender id. Unknown senders and empty
	 * names get a placeholder text.
	 */
	private void setSender(ViewHolder holder, ChatItem ci, boolean showSender) {
		// Sender names are shown only in group conversations. A sender missing from the
		// conversation, or one with an empty display name, gets a placeholder string.
		if (conversation.isGroup && showSender) {
			holder.sender.setVisibility(View.VISIBLE);
			Contact c = conversation.getContact(ci.message.senderId);
			String name;
			if (c == null) {
				name = fragment.getResources().getString(R.string.app_unknown_contact);
			} else {
				name = c.getDisplayName();
				if (name.length() == 0) {
					name = fragment.getResources().getString(R.string.app_name_empty);
				}
			}
			holder.sender.setText(name);
		} else {
			holder.sender.setVisibility(View.GONE);
		}
	}

	/**
	 * Method simply renders system messages, the informational messages of a
	 * conversation.
	 */
	private void fillSystemMessage(SystemMessageHolder holder, ChatItem ci, boolean showSender, boolean showDate,
			boolean showTop) {
		holder.body.setText(ci.message.body);
		setTopSpace(holder, showTop);
		setDate(holder, ci, showDate);
	}

	/**
	 * Method replaces the url spans of the text with spans without underline.
	 */
	private void removeUnderlines(TextView textView) {
		Spannable s = (Spannable) textView.getText();
		URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
		// Each span keeps its start, end and url; only the span class changes.
		for (URLSpan span : spans) {
			int start = s.getSpanStart(span);
			int end = s.getSpanEnd(span);
			s.removeSpan(span);
			span = new URLSpanNoUnderline(span.getURL());
			s.setSpan(span, start, end, 0);
		}
		textView.setText(s);
	}

	/**
	 * This method handles the formatting of the text on the incoming and
	 * outgoing text rows. Text rows also get used to render contacts, calls
	 * and other attachments.
	 */
	private void fillText(int type, TextViewHolder holder, final ChatItem ci, boolean showSender, boolean showDate,
			boolean showTop, boolean lastMessage) {
		setDate(holder, ci, showDate);
		setTime(holder, ci);

		setBodyText(ci, holder.body);
		// Links are added after the body text is set, so they are found in the final text, emoji
		// spans included.
		Linkify.addLinks(holder.body, Linkify.ALL);
		// The movement method is set after Linkify so it is the one left in place.
		holder.body.setMovementMethod(MultilineAwareMovementMethod.getInstance());
		// Runs after Linkify so the url spans it just added are swapped for spans without
		// underline.
		removeUnderlines(holder.body);

		// Show the name of the sender in a group conversation
		if (type == VIEW_LEFT_TEXT) {
			setSender(holder, ci, showSender);
		} else {
			setStateIcon(holder, ci, lastMessage);
			setResendButton(holder, ci);
		}

		setTopSpace(holder, showTop);

		// Long press is set on both the bubble layout and the body, so it works on either part of
		// the row.
		holder.textLayout.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				fragment.onMessageLongClicked(ci.message);
				return true;
			}
		});
		holder.body.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				fragment.onMessageLongClicked(ci.message);
				return true;
			}
		});
	}

	/**
	 * This just sets or unsets the little resend arrow that gets put on a row
	 * when the deliver fails for any reason.
	 */
	private void setResendButton(ViewHolder holder, final ChatItem ci) {
		if (holder.resend != null) {
			if (ci.message.status == ChatMessageStatus.FAILED) {
				holder.resend.setVisibility(View.VISIBLE);
				// The listener is set on every bind because the row may be recycled for another
				// message, and the listener captures this ChatItem.
				holder.resend.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						fragment.onMessageResend(ci.message);
					}
				});
			} else {
				holder.resend.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * This method adds top space to rows that would otherwise be grouped
	 * together without this
	 */
	private void setTopSpace(ViewHolder holder, boolean showTop) {
		if (holder.top != null) {
			holder.top.setVisibility(showTop ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Method is used to fill an audio row with incoming or outgoing audio
	 * notes. It handles laying out the view like update status and so on.
	 */
	private void fillAudio(int type, AudioViewHolder holder, final ChatItem ci, boolean showSender, boolean showDate,
			boolean showTop, boolean lastMessage) {
		Contact contact = conversation.getContact(ci.message.senderId);
		if (contact != null) {
			holder.audio.setAvatar(contact.avatarUrl);
		}
		setDate(holder, ci, showDate);
		setTime(holder, ci);
		if(type == VIEW_LEFT_AUDIO) {
			setSender(holder, ci, showSender);
		} else {
			setStateIcon(holder, ci, lastMessage);
			setResendButton(holder, ci);
		}
		setTopSpace(holder, showTop);

		
		// The AudioClipItem is created lazily and kept on the ChatItem, so the same item goes to
		// the view each time the row is rebound.
		if (ci.audioClipItem == null) {
			ci.audioClipItem = new AudioClipItem();
		}

		holder.audio.setAudioClipItem(ci.audioClipItem);
		holder.audio.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onAudioAttachmentClick(ci);
			}
		});

		holder.audio.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				fragment.onMessageLongClicked(ci.message);
				return true;
			}
		});
	}

	/**
	 * This method fills in the small squarish chat stickers using Picasso. The
	 * current drawable is kept as placeholder when the row shows the same
	 * message again.
	 */
	private void fillSticker(int type, StickerViewHolder holder, final ChatItem ci, boolean showSender, boolean showDate,
			boolean showTop, boolean update, boolean lastMessage) {
		MessageAttachment a = ci.message.attachment;
		Picasso picasso = Picasso.with(getContext());

		Drawable drawable = null;
		// The current drawable is reused only when this row last showed the same message; a
		// recycled row would otherwise show another message's sticker.
		if (ci.message.id.equals(holder.messageId)) {
			drawable = holder.sticker.getDrawable();
		}
		if (drawable != null) {
			// Stickers load the full url, not a thumbnail, and centerInside keeps the whole
			// sticker visible within the attachment size.
			picasso.load(a.url).placeholder(drawable)
					.resizeDimen(R.dimen.attachment_width, R.dimen.attachment_height).centerInside()
					.error(R.drawable.attachment_camera).into(holder.sticker);
		} else {
			picasso.load(a.url).placeholder(R.drawable.attachment_empty)
					.resizeDimen(R.dimen.attachment_width, R.dimen.attachment_height).centerInside()
					.error(R.drawable.attachment_camera).into(holder.sticker);
		}
		setDate(holder, ci, showDate);
		setTime(holder, ci);

		if (type == VIEW_LEFT_STICKER) {
			setSender(holder, ci, showSender);
		} else {
			setStateIcon(holder, ci, lastMessage);
			setResendButton(holder, ci);
		}
		setTopSpace(holder, showTop);

		holder.sticker.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				fragment.onMessageLongClicked(ci.message);
				return true;
			}
		});
	}

	/**
	 * This method fills in the image attachments. It uses Picasso to render them
	 * in the chat list view, resizes them and adds effects like a rounded
	 * corner.
	 * 
	 * @param type
	 *            VIEW_LEFT_IMAGE || VIEW_RIGHT_IMAGE
	 * @param holder
	 *            ViewHolder is using imageView
	 * @param ci
	 *            ChatItem containing the data for this message
	 * @param showSender
	 *            if true, the senders name will be shown above the message
	 * @param showDate
	 *            if true, the date will be shown above the message
	 * @param showTop
	 *            if true, space will be shown above the message
	 */
	private void fillImage(int type, ImageViewHolder holder, final ChatItem ci, boolean showSender, boolean showDate,
			boolean showTop, boolean update, boolean lastMessage) {
		MessageAttachment a = ci.message.attachment;
		setDate(holder, ci, showDate);
		setTime(holder, ci);

		Drawable drawable = null;
		if (ci.message.id.equals(holder.messageId)) {
			drawable = holder.image.getDrawable();
		}
		Context context = getContext();
		Picasso picasso = Picasso.with(context);
		Resources res = context.getResources();
		// Thumbnails are cropped to fill the attachment size and get rounded corners over the
		// overlay colour.
		if (drawable != null) {
			picasso.load(a.thumbnailUrl).placeholder(drawable)
					.resizeDimen(R.dimen.attachment_width, R.dimen.attachment_height).centerCrop()
					.error(R.drawable.attachment_camera)
					.transform(new RoundedTransformation(res.getColor(R.color.app_attachment_overlay),
							res.getDimensionPixelSize(R.dimen.attachment_round_corner_radius), false))
					.into(holder.image);
		} else {
			picasso.load(a.thumbnailUrl).placeholder(R.drawable.attachment_empty)
					.resizeDimen(R.dimen.attachment_width, R.dimen.attachment_height).centerCrop()
					.error(R.drawable.attachment_camera)
					.transform(new RoundedTransformation(res.getColor(R.color.app_attachment_overlay),
							res.getDimensionPixelSize(R.dimen.attachment_round_corner_radius), false))
					.into(holder.image);
		}

		if (type == VIEW_LEFT_IMAGE) {
			setSender(holder, ci, showSender);
		} else {
			setStateIcon(holder, ci, lastMessage);
			setResendButton(holder, ci);
		}
		setTopSpace(holder, showTop);

		holder.image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onImageAttachmentClick(ci.message.attachment);
			}
		});
		holder.image.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				fragment.onMessageLongClicked(ci.message);
				return true;
			}
		});
	}

	/**
	 * This method fills in the video attachments. It uses Picasso to render
	 * their thumbnails in the chat list view, resizes them and adds effects
	 * like a rounded corner.
	 */
	private void fillVideo(int type, VideoViewHolder holder, final ChatItem ci, boolean showSender, boolean showDate,
			boolean showTop, boolean update, boolean lastMessage) {

		setDate(holder, ci, showDate);
		setTime(holder, ci);

		MessageAttachment a = ci.message.attachment;
		Context context = getContext();
		Picasso picasso = Picasso.with(context);
		Resources res = context.getResources();

		Drawable drawable = null;
		if (ci.message.id.equals(holder.messageId)) {
			drawable = holder.video.getDrawable();
		}

		if (drawable != null) {
			picasso.load(a.thumbnailUrl).placeholder(drawable)
					.resizeDimen(R.dimen.attachment_width, R.dimen.attachment_height).centerCrop()
					.error(R.drawable.attachment_video)
					.transform(new RoundedTransformation(res.getColor(R.color.app_attachment_overlay),
							res.getDimensionPixelSize(R.dimen.attachment_round_corner_radius), true))
					.into(holder.video);
		} else {
			// The video icon serves as both placeholder and error image.
			picasso.load(a.thumbnailUrl).placeholder(R.drawable.attachment_video)
					.resizeDimen(R.dimen.attachment_width, R.dimen.attachment_height).centerCrop()
					.error(R.drawable.attachment_video)
					.transform(new RoundedTransformation(res.getColor(R.color.app_attachment_overlay),
							res.getDimensionPixelSize(R.dimen.attachment_round_corner_radius), true))
					.into(holder.video);
		}

		if (type == VIEW_LEFT_VIDEO) {
			setSender(holder, ci, showSender);
		} else {
			setStateIcon(holder, ci, lastMessage);
			setResendButton(holder, ci);
		}
		setTopSpace(holder, showTop);

		holder.video.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onVideoAttachmentClick(ci.message.attachment);
			}
		});
		holder.video.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				fragment.onMessageLongClicked(ci.message);
				return true;
			}
		});
	}

	/**
	 * This method fills in place attachments that have been sent through a
	 * chat. It uses Picasso to render an image preview of the place and opens
	 * the place detail page on click.
	 */
	private void fillPlace(int type, PlaceViewHolder holder, final ChatItem ci, boolean showSender, boolean showDate,
			boolean showTop, boolean update, boolean lastMessage) {
		setDate(holder, ci, showDate);
		setTime(holder, ci);

		Context context = getContext();
		Picasso picasso = Picasso.with(context);
		Resources res = context.getResources();
		// Place previews never reuse the current drawable; each bind starts from the place
		// placeholder.
		picasso.load(ci.message.attachment.thumbnailUrl).placeholder(R.drawable.attachment_place)
				.resizeDimen(R.dimen.attachment_width, R.dimen.attachment_height).centerInside()
				.error(R.drawable.attachment_place)
				.transform(new RoundedTransformation(res.getColor(R.color.app_attachment_overlay),
						res.getDimensionPixelSize(R.dimen.attachment_round_corner_radius), false))
				.into(holder.place);

		if (type == VIEW_LEFT_PLACE) {
			setSender(holder, ci, showSender);
		} else {
			setStateIcon(holder, ci, lastMessage);
			setResendButton(holder, ci);
		}
		setTopSpace(holder, showTop);

		holder.place.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPlaceAttachmentClick(ci.message.attachment);
			}
		});
		holder.place.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				fragment.onMessageLongClicked(ci.message);
				return true;
			}
		});
	}

	/**
	 * Method handles the click on a magic word in a message. It opens the
	 * magic word url in a web attachment.
	 */
	@Override
	public void onMWClicked(String url) {
		// The keyboard is closed before the web view opens.
		fragment.getChatInputHandler().closeKeyboard(true);
		openWebAttachment(url);
	}

	/**
	 * Handles the opening of website attachments in an in-app Web View
	 */
	private void openWebAttachment(String url) {
		Activity activity = fragment.getActivity();
		Intent intent = new Intent(activity, WebActivity.class);
		intent.putExtra("title", fragment.getConversationTitle());
		intent.putExtra("url", url);
		activity.startActivity(intent);
	}

	/**
	 * Handles the opening of videos in the in-app video viewer
	 */
	private void openVideoAttachment(String url) {
		Activity activity = fragment.getActivity();
		Intent intent = new Intent(activity, VideoActivity.class);
		intent.putExtra("title", fragment.getConversationTitle());
		intent.putExtra("url", url);
		activity.startActivity(intent);
	}

	/**
	 * Handles the opening of images in the in-app image viewer
	 */
	private void openImageAttachment(String url) {
		Activity activity = fragment.getActivity();
		Intent intent = new Intent(activity, ImageActivity.class);
		intent.putExtra("title", fragment.getConversationTitle());
		intent.putExtra("url", url);
		activity.startActivity(intent);
	}

	/**
	 * Handles the opening of place attachments in a place detail view
	 */
	private void openPlaceAttachment(String placeId) {
		Activity activity = fragment.getActivity();
		Intent intent = new Intent(activity, PlaceDetailActivity.class);
		// The place is passed by its place id, not by a url.
		intent.putExtra("reference_id", placeId);
		intent.putExtra("title", activity.getString(R.string.app_title_place_detail_page));
		activity.startActivity(intent);
	}

	/**
	 * Method is used to make magic words clickable in a message by overlaying a
	 * colored clickable span without underline
	 */
	private void addMWSpans(SpannableString ss, int color, List<MWMatch> matches, final MWClickListener listener) {
		for (final MWMatch match : matches) {
			ClickableSpan cs = new ClickableSpan() {
				@Override
				public void onClick(View textView) {
					listener.onMWClicked(match.magicWord.url);
				}

				@Override
				public void updateDrawState(TextPaint ds) {
					super.updateDrawState(ds);
					// Magic words are drawn in the link colour without underline, matching the
					// links that removeUnderlines changes.
					ds.setColor(color);
					ds.setUnderlineText(false);
				}
			};
			// match.start and match.end are character offsets into the message body.
			ss.setSpan(cs, match.start, match.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	/**
	 * Method opens the url in an external app that can view it. If no such app
	 * is available, the url gets opened in a web attachment.
	 */
	private void openExternalViewer(String url, String mimeType) {
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW);

		// The type is set only when one is known; otherwise the intent carries just the uri.
		if (mimeType != null) {
			intent.setDataAndType(uri, mimeType);
		} else {
			intent.setData(uri);
		}

		Activity activity = fragment.getActivity();
		// When no app can handle the intent, the url opens in the in-app web view.
		if (intent.resolveActivity(activity.getPackageManager()) != null) {
			activity.startActivity(intent);
		} else {
			openWebAttachment(url);
		}
	}

	/**
	 * This method is the method called when someone clicks on the image
	 * attachment
	 */
	@Override
	public void onImageAttachmentClick(MessageAttachment a) {
		fragment.getChatInputHandler().closeKeyboard(true);
		openImageAttachment(a.url);
	}

	/**
	 * This method gets called when someone taps on a audio clip to open it.
	 */
	@Override
	public void onAudioAttachmentClick(ChatItem ci) {
		AudioClipManager.getInstance().onAudioClipClicked(ci);
	}

	/**
	 * This method controls the way that place attachments get processed at the
	 * adaptor level.
	 */
	@Override
	public void onPlaceAttachmentClick(MessageAttachment attachment) {
		openPlaceAttachment(attachment.placeId);
	}

	/**
	 * This method controls how video clicks are handled based on the reference
	 * type. Typical clicks without an external reference are handled directly
	 * by the openVideoAttachment function.
	 */
	@Override
	public void onVideoAttachmentClick(MessageAttachment attachment) {
		
		// Only YouTube references go to an external viewer; every other reference, and a null
		// reference, opens the in-app video viewer.
		if (attachment.reference != null) {
			switch (attachment.reference) {
			case YOUTUBE:
				openExternalViewer(attachment.url, null);
				break;
			default:
				openVideoAttachment(attachment.url);
				break;
			}
		} else {
			openVideoAttachment(attachment.url);
		}
	}

}
