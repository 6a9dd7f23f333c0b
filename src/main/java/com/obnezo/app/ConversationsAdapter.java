/*
 * Fills each conversation row through a recycled ViewHolder and loads its avatar with Picasso,
 * first cancelling any load left from the row's previous use. The user id set through setUserId is
 * passed to the conversation's title, initials and avatar URL lookups and marks own messages, so
 * it should be set before rows are drawn. getTitle is not private, so callers get the same
 * empty-title fallback as the rows.
 */
package com.obnezo.app;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnezo.app.util.CircleTransform;
import com.obnezo.app.util.DateTimeUtil;
import com.obnezo.app.util.MimeTypeHandler;
import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.Conversation;
import com.obnezo.sdk.data.MessageAttachment;
import com.squareup.picasso.Picasso;

/**
 * The rows of the home screen's conversation list (conversation_item): avatar or initials, title,
 * the last message, its day or time, and the number of unread messages.
 */
class ConversationsAdapter extends ArrayAdapter<Conversation> {
    private static final String TAG = "app_ConversationsAdapter";

    /**
     * Holds a row's views so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        ImageView avatar;
        TextView initials;
        TextView title;
        TextView lastMessage;
        TextView date;
        TextView unread;
    }

    /**
     * Classifies attachment MIME types for the last-message label.
     */
    private final MimeTypeHandler mtHandler;
    /**
     * Null until setUserId is called; no message is labelled as own while it is null.
     */
    private String userId;

    ConversationsAdapter(Context context) {
        super(context, 0);
        this.mtHandler = new MimeTypeHandler(context);
    }

    /**
     * @param userId the logged in user, left out of titles and named "You" as a sender
     */
    void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated only when no recycled row is passed in; its holder is stored as
        // the tag for reuse.
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.conversation_item, parent, false);
            holder = new ViewHolder();
            holder.avatar = (ImageView) row.findViewById(R.id.avatar);
            holder.initials = (TextView) row.findViewById(R.id.initials);
            holder.title = (TextView) row.findViewById(R.id.title);
            holder.lastMessage = (TextView) row.findViewById(R.id.last_message);
            holder.date = (TextView) row.findViewById(R.id.date);
            holder.unread = (TextView) row.findViewById(R.id.unread);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        Conversation c = getItem(position);
        Context context = getContext();
        Resources res = context.getResources();

        holder.title.setText(getTitle(res, c));
        holder.lastMessage.setText(getLastMessageText(res, c.lastMessage));
        holder.date.setText(DateTimeUtil.getConversationsDateString(c.getModifiedOn(), res, context, true));
        // A count of zero or less hides the badge.
        if (c.nrUnreadMessages > 0) {
            holder.unread.setText(String.valueOf(c.nrUnreadMessages));
            holder.unread.setVisibility(View.VISIBLE);
        } else {
            holder.unread.setVisibility(View.GONE);
        }

        Picasso picasso = Picasso.with(context);
        // A recycled row may still have a load running for its old conversation; cancelling it
        // keeps that picture from landing on this row.
        picasso.cancelRequest(holder.avatar);
        // Placeholder and initials are reset for every row, so a recycled row never keeps the
        // previous conversation's picture.
        holder.avatar.setImageResource(R.drawable.avatar_placeholder);
        holder.initials.setText(c.getInitials(this.userId).toUpperCase());
        holder.initials.setVisibility(View.VISIBLE);
        String avatarUrl = c.getAvatarUrl(this.userId);
        if (!TextUtils.isEmpty(avatarUrl)) {
            // The initials stay on the placeholder until the picture is there.
            final TextView initials = holder.initials;
            // The picture is cut to a circle at the avatar size. On error the callback does
            // nothing, so the placeholder and initials stay.
            picasso.load(avatarUrl)
                    .placeholder(R.drawable.avatar_placeholder)
                    .resizeDimen(R.dimen.conversation_avatar_size, R.dimen.conversation_avatar_size)
                    .centerCrop()
                    .transform(new CircleTransform())
                    .into(holder.avatar, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            initials.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError() {
                        }
                    });
        }
        return row;
    }

    String getTitle(Resources res, Conversation c) {
        String t = c.getTitle(this.userId);
        // Same fallback as the settings screen: an empty title shows the empty-group or
        // empty-conversation string.
        if (t.length() == 0) {
            t = res.getString(c.isGroup
                    ? R.string.app_conversations_groupname_empty
                    : R.string.app_conversations_title_empty);
        }
        return t;
    }

    private String getLastMessageText(Resources res, ChatMessage m) {
        // With no last message, the row shows app_conversations_no_messages.
        if (m == null) {
            return res.getString(R.string.app_conversations_no_messages);
        }
        String text;
        // An attachment message is labelled by its kind, for example a sticker becomes
        // app_attachment_label_sticker. A null body shows as empty text.
        if (m.isAttachmentMessage() && m.attachment != null) {
            text = res.getString(getAttachmentLabel(m.attachment));
        } else {
            text = m.body != null ? m.body : "";
        }
        // Own messages, except system messages, are wrapped in app_conversations_own_message.
        if (!m.isSystemMessage() && this.userId != null && this.userId.equals(m.senderId)) {
            text = res.getString(R.string.app_conversations_own_message, text);
        }
        return text;
    }

    private int getAttachmentLabel(MessageAttachment a) {
        // The four fixed types map directly. Any other type is judged by MIME type: audio is
        // checked first, then video, then image, else other.
        switch (a.type) {
            case PLACE:
                return R.string.app_attachment_label_place;
            case STICKER:
                return R.string.app_attachment_label_sticker;
            case CONTACT:
                return R.string.app_attachment_label_contact;
            case CALL:
                return R.string.app_attachment_label_call;
            default:
                if (this.mtHandler.isAudioMimeType(a.mimeType)) {
                    return R.string.app_attachment_label_audio;
                } else if (this.mtHandler.isVideoMimeType(a.mimeType)) {
                    return R.string.app_attachment_label_video;
                } else if (this.mtHandler.isImageMimeType(a.mimeType)) {
                    return R.string.app_attachment_label_picture;
                }
                return R.string.app_attachment_label_other;
        }
    }
}
