/*
 * Turns the extras Bundle of a push broadcast into a PushEvent. parseValue prefers the "meta_data"
 * JSON string and falls back to "registration_id". On the JSON path, the payload's "type" field
 * picks one per-type builder, which creates a PushEvent with its own numeric code and copies
 * selected fields into the event's data Bundle under the SDK's key names. The raw payload string
 * is stored under "data" on every event returned. Failures surface as ParseException or
 * JSONException rather than a null result, so callers must catch both.
 */
package com.obnezo.sdk.service;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.server.PushEvent;
import com.obnezo.sdk.util.JSONHandler;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The string helpers getStringNotNull and getString come from JSONHandler, and each builder below
 * chooses one or the other field by field.
 */
public class PushBroadcastParser extends JSONHandler
{
    private final static String TAG = "idtm_PushBrdcstPrsr";

    /**
     * Values of the JSON "type" field that parseJSONMessage accepts; each one is also the type
     * string given to the PushEvent built for it.
     */
    private static final String KEY_NEW_MESSAGE = "messagenew";
    private static final String KEY_CONVERSATION_CREATED = "conversationcreated";
    private static final String KEY_MESSAGE_CREATED = "messagecreated";
    private static final String KEY_CONVERSATION_JOIN = "conversationjoin";
    private static final String KEY_CONVERSATION_LEAVE = "conversationleave";
    private static final String KEY_CONVERSATION_MODIFIED = "conversationmodified";
    private static final String KEY_PROFILE_DELETED = "profiledeleted";
    private static final String KEY_PROFILE_MODIFIED = "profilemodified";
    private static final String KEY_CONVERSATION_DELETED = "conversationdeleted";
    private static final String KEY_MESSAGE_DELETED = "messagedeleted";
    private static final String KEY_MESSAGE_STATUS_CHANGED = "messagestatuschanged";
    private static final String KEY_MESSAGE_MODIFIED = "messagemodified";
    private static final String KEY_VIDEO_TRANSCODING_STATUS = "videotranscodingstatus";
    private static final String KEY_INITIATE_CALL = "initiatecall";
    private static final String KEY_REMOTE_MESSAGE = "remotemessage";

    /**
     * Returns a non-null event or throws: a null Bundle, or one with neither payload key set, ends
     * in ParseException, while malformed or unknown JSON propagates JSONException from
     * parseJSONMessage.
     */
    public PushEvent parseValue(Bundle extras) throws ParseException, JSONException
    {

        if (extras == null)
        {
            throw new ParseException("Bundle is null in parseValue", 0);
        }
        extras.getString("from");
        String data = extras.getString("meta_data");
        String regId = extras.getString("registration_id");
        PushEvent pushEvent = null;

        // meta_data wins when both keys are present; TextUtils.isEmpty treats null and "" alike,
        // so an empty meta_data falls through to the registration check.
        if (!TextUtils.isEmpty(data))
        {
            pushEvent = parseJSONMessage(data);
            // parseJSONMessage has already stored this same string under "data", so this put
            // leaves the value unchanged.
            pushEvent.data.putString("data", data);
        }
        else if (!TextUtils.isEmpty(regId))
        {
            pushEvent = parseRegistrationMessage(regId);
            pushEvent.data.putString("data", regId);
        }

        // Null here means both strings were empty, because each branch above either assigns a new
        // event or throws.
        if (pushEvent == null)
        {
            Log.w(TAG, "Could not parse PushEvent: " + extras.toString());
            throw new ParseException("Data or regId is empty", 0);
        }
        return pushEvent;

    }

    /**
     * The event carries no fields of its own; parseValue adds the raw id under "data" afterwards.
     */
    private PushEvent parseRegistrationMessage(String regId)
    {
        return new PushEvent(32, -1, "registration_id");
    }

    private PushEvent parseJSONMessage(String data) throws JSONException
    {
        // The JSONObject constructor throws JSONException when data is not a JSON object, for
        // example a bare array "[]".
        JSONObject jsonData = new JSONObject(data);
        String type = getStringNotNull("type", jsonData);

        PushEvent event;
        // Matching is exact and case-sensitive; calling equals on the constant returns false
        // rather than throwing if type is null.
        if (KEY_NEW_MESSAGE.equals(type))
        {
            event = parseNewMessage(jsonData, KEY_NEW_MESSAGE);
        }
        else if (KEY_CONVERSATION_CREATED.equals(type))
        {
            event = parseConversationCreated(jsonData, KEY_CONVERSATION_CREATED);
        }
        else if (KEY_MESSAGE_CREATED.equals(type))
        {
            event = parseMessageCreated(jsonData, KEY_MESSAGE_CREATED);
        }
        else if (KEY_CONVERSATION_JOIN.equals(type))
        {
            event = parseConversationJoin(jsonData, KEY_CONVERSATION_JOIN);
        }
        else if (KEY_CONVERSATION_LEAVE.equals(type))
        {
            event = parseConversationLeave(jsonData, KEY_CONVERSATION_LEAVE);
        }
        else if (KEY_CONVERSATION_MODIFIED.equals(type))
        {
            event = parseConversationModified(jsonData, KEY_CONVERSATION_MODIFIED);
        }
        else if (KEY_PROFILE_DELETED.equals(type))
        {
            event = parseProfileDeleted(jsonData, KEY_PROFILE_DELETED);
        }
        else if (KEY_PROFILE_MODIFIED.equals(type))
        {
            event = parseProfileModified(jsonData, KEY_PROFILE_MODIFIED);
        }
        else if (KEY_CONVERSATION_DELETED.equals(type))
        {
            event = parseConversationDeleted(jsonData, KEY_CONVERSATION_DELETED);
        }
        else if (KEY_MESSAGE_DELETED.equals(type))
        {
            event = parseMessageDeleted(jsonData, KEY_MESSAGE_DELETED);
        }
        else if (KEY_MESSAGE_STATUS_CHANGED.equals(type))
        {
            event = parseMessageStatusChanged(jsonData, KEY_MESSAGE_STATUS_CHANGED);
        }
        else if (KEY_MESSAGE_MODIFIED.equals(type))
        {
            event = parseMessageModified(jsonData, KEY_MESSAGE_MODIFIED);
        }
        else if (KEY_VIDEO_TRANSCODING_STATUS.equals(type))
        {
            event = parseVideoTranscodingStatus(jsonData, KEY_VIDEO_TRANSCODING_STATUS);
        }
        else if (KEY_INITIATE_CALL.equals(type))
        {
            event = parseInitiateCall(jsonData, KEY_INITIATE_CALL);
        }
        else if (KEY_REMOTE_MESSAGE.equals(type))
        {
            event = parseRemoteMessage(jsonData, KEY_REMOTE_MESSAGE);
        }
        else
        {
            // Any unlisted type, including other capitalisation such as "MessageNew", is logged
            // and rejected with JSONException, which parseValue passes on to its caller.
            Log.w(TAG, "Unknown PushEvent message: " + jsonData.toString());
            throw new JSONException("Unknown PushEvent event_type: " + type);
        }
        // Every builder returns a fresh event, so the raw payload is attached here once for all
        // types.
        event.data.putString("data", data);
        return event;
    }

    /**
     * Message fields sit in a nested "message" object, and getJSONObject throws JSONException if
     * it is absent. getLong accepts a number or a numeric string such as "42" for created_at, but
     * throws on text that is not a number.
     */
    private PushEvent parseNewMessage(JSONObject jsonData, String type) throws JSONException
    {
        JSONObject jsonMsg = jsonData.getJSONObject("message");
        PushEvent event = new PushEvent(3, -1, type);
        event.data.putString("conversationid", getStringNotNull("conversation_id", jsonMsg));
        event.data.putString("messageid", getStringNotNull("id", jsonMsg));
        event.data.putString("senderid", getString("sender_id", jsonMsg));
        event.data.putLong("createdon", jsonMsg.getLong("created_at"));
        return event;
    }

    /**
     * Reads the same nested fields as parseNewMessage and differs only in the event code, 18
     * instead of 3.
     */
    private PushEvent parseMessageCreated(JSONObject jsonData, String type) throws JSONException
    {
        JSONObject jsonMsg = jsonData.getJSONObject("message");
        PushEvent event = new PushEvent(18, -1, type);
        event.data.putString("conversationid", getStringNotNull("conversation_id", jsonMsg));
        event.data.putString("messageid", getStringNotNull("id", jsonMsg));
        event.data.putString("senderid", getString("sender_id", jsonMsg));
        event.data.putLong("createdon", jsonMsg.getLong("created_at"));
        return event;
    }

    /**
     * Conversation-level events read conversation_id from the top level of the payload, not from a
     * nested object.
     */
    private PushEvent parseConversationCreated(JSONObject jsonData, String type) throws JSONException
    {
        PushEvent event = new PushEvent(17, -1, KEY_CONVERSATION_CREATED);
        event.data.putString("conversationid", getStringNotNull("conversation_id", jsonData));
        return event;
    }

    private PushEvent parseConversationJoin(JSONObject jsonData, String type) throws JSONException
    {
        PushEvent event = new PushEvent(8, -1, KEY_CONVERSATION_JOIN);
        event.data.putString("conversationid", getStringNotNull("conversation_id", jsonData));
        return event;
    }

    /**
     * Unlike a join, a leave also records which profile left, taken from profile_id.
     */
    private PushEvent parseConversationLeave(JSONObject jsonData, String type) throws JSONException
    {
        PushEvent event = new PushEvent(7, -1, KEY_CONVERSATION_LEAVE);
        event.data.putString("conversationid", getStringNotNull("conversation_id", jsonData));
        event.data.putString("profileid", getStringNotNull("profile_id", jsonData));
        return event;
    }

    private PushEvent parseConversationModified(JSONObject jsonData, String type) throws JSONException
    {
        PushEvent event = new PushEvent(9, -1, type);
        event.data.putString("conversationid", getStringNotNull("conversation_id", jsonData));
        return event;
    }

    /**
     * Copies no fields, so the event's data holds only the raw payload added by parseJSONMessage.
     */
    private PushEvent parseProfileDeleted(JSONObject jsonData, String type) throws JSONException
    {
        return new PushEvent(19, -1, type);
    }

    /**
     * Profile fields are nested under "profile"; only id goes through getStringNotNull, while the
     * avatar and name fields use getString.
     */
    private PushEvent parseProfileModified(JSONObject jsonData, String type) throws JSONException
    {
        PushEvent event = new PushEvent(23, -1, type);
        JSONObject jsonProfile = jsonData.getJSONObject("profile");
        event.data.putString("id", getStringNotNull("id", jsonProfile));
        event.data.putString("avatar_url", getString("avatar_url", jsonProfile));
        event.data.putString("firstname", getString("firstname", jsonProfile));
        event.data.putString("lastname", getString("lastname", jsonProfile));
        return event;
    }

    private PushEvent parseConversationDeleted(JSONObject jsonData, String type) throws JSONException
    {
        PushEvent event = new PushEvent(20, -1, type);
        event.data.putString("conversationid", getStringNotNull("conversation_id", jsonData));
        return event;
    }

    /**
     * Here the top-level "id" is stored as messageid, and no conversation id is read.
     */
    private PushEvent parseMessageDeleted(JSONObject jsonData, String type) throws JSONException
    {
        PushEvent event = new PushEvent(4, -1, type);
        event.data.putString("messageid", getStringNotNull("id", jsonData));
        return event;
    }

    private PushEvent parseMessageStatusChanged(JSONObject jsonData, String type) throws JSONException
    {
        PushEvent event = new PushEvent(21, -1, type);
        event.data.putString("messageid", getStringNotNull("id", jsonData));
        // The status text is converted by ChatMessage.getChatMessageStatus and stored with
        // putSerializable, so the Bundle holds that converted Serializable object rather than the
        // original string.
        event.data.putSerializable("status", ChatMessage.getChatMessageStatus(getStringNotNull("status", jsonData)));
        event.data.putString("conversationid", getStringNotNull("conversation_id", jsonData));
        return event;
    }

    private PushEvent parseMessageModified(JSONObject jsonData, String type) throws JSONException
    {
        PushEvent event = new PushEvent(22, -1, type);
        event.data.putString("messageid", getStringNotNull("id", jsonData));
        event.data.putString("conversationid", getStringNotNull("conversation_id", jsonData));
        return event;
    }

    private PushEvent parseVideoTranscodingStatus(JSONObject jsonData, String type) throws JSONException
    {
        PushEvent event = new PushEvent(24, -1, type);
        // The payload's "type" already matched KEY_VIDEO_TRANSCODING_STATUS for this method to
        // run, so this stores the same string that was matched.
        event.data.putString("type", getStringNotNull("type", jsonData));
        event.data.putString("status", getStringNotNull("status", jsonData));
        event.data.putString("url", getString("url", jsonData));
        event.data.putString("thumbnail_url", getString("thumbnail_url", jsonData));
        return event;
    }

    private PushEvent parseInitiateCall(JSONObject jsonData, String type) throws JSONException
    {
        PushEvent event = new PushEvent(25, -1, type);
        // Only the conversation id is taken, from the nested "message" object.
        JSONObject jsonMsg = jsonData.getJSONObject("message");
        event.data.putString("conversationid", getStringNotNull("conversation_id", jsonMsg));
        return event;
    }

    /**
     * A message that this phone is to send as SMS to a member without an account; nested under
     * "message" as for new messages.
     */
    private PushEvent parseRemoteMessage(JSONObject jsonData, String type) throws JSONException
    {
        // created_at must convert to a long, body and recipient_phone go through getStringNotNull,
        // and recipient_id uses getString.
        JSONObject jsonMsg = jsonData.getJSONObject("message");
        PushEvent event = new PushEvent(2, -1, type);
        event.data.putString("conversationid", getStringNotNull("conversation_id", jsonMsg));
        event.data.putLong("createdon", jsonMsg.getLong("created_at"));
        event.data.putString("body", getStringNotNull("body", jsonMsg));
        event.data.putString("recipientid", getString("recipient_id", jsonMsg));
        event.data.putString("recipientphone", getStringNotNull("recipient_phone", jsonMsg));
        return event;
    }

}
