/*
 * Describes one request to the service: its group, its operation code, a status, a per-process id,
 * and an optional ResultReceiver for the reply. Operation codes are a group base plus an offset.
 * Identity rests on the id alone, because both equals and hashCode use only it. Parcelling writes
 * receiver, contentType, requestType and id, and the private Parcel constructor reads them back in
 * that same order. status is not parcelled, so a request rebuilt from a parcel starts at 0,
 * STATUS_PENDING.
 */
package com.obnezo.sdk.app;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

public class AppRequest implements Parcelable {
	public static final int STATUS_PENDING = 0;
	public static final int STATUS_MISSING = 1;
	public static final int STATUS_FINISHED = 2;
	public static final int STATUS_FAILED = 3;

	// Result keys
	public static final String RESULT_CONFIRM_DATA = "result_confirmdata";
	public static final String RESULT_CONVERSATION_ID = "result_conversationid";
	public static final String RESULT_USER = "result_user";
	public static final String RESULT_USER_EXISTS = "result_userexists";

	// Content Type (Group Request Types)
	public static final int CONTENT_APP = 0;
	/**
	 * Groups are 16 apart, leaving offsets 0 to 15 per group before codes would collide; for
	 * example, REQ_LOGIN is 16 + 1 = 17.
	 */
	public static final int CONTENT_USER = 16;
	public static final int CONTENT_CONTACT = 32;
	public static final int CONTENT_CONVERSATION = 48;
	public static final int CONTENT_CHAT = 64;
	public static final int CONTENT_REMOTE = 80;
	public static final int CONTENT_EXTERNALDATA = 96;

	// App Requests
	public static final int REQ_INITIALIZE = CONTENT_APP + 0;
	public static final int REQ_SET_ACTIVE_CONVERSATION = CONTENT_APP + 1;
	public static final int REQ_NOTIFICATION_DISABLE = CONTENT_APP + 2;

	// User Requests
	public static final int REQ_LOGIN = CONTENT_USER + 1;
	public static final int REQ_LOGOUT = CONTENT_USER + 2;
	public static final int REQ_SIGNUP_REQUEST_CODE = CONTENT_USER + 3;
	public static final int REQ_SIGNUP_VERIFY_CODE = CONTENT_USER + 4;
	public static final int REQ_DELETE_USER = CONTENT_USER + 5;
	public static final int REQ_RESET_PASSWORD_REQUEST = CONTENT_USER + 6;
	public static final int REQ_RESET_PASSWORD_VERIFY_CODE = CONTENT_USER + 7;
	public static final int REQ_CHANGE_PASSWORD = CONTENT_USER + 8;
	public static final int REQ_UPDATE_USER_DETAILS = CONTENT_USER + 9;
	public static final int REQ_UPDATE_USER_AVATAR = CONTENT_USER + 10;
	public static final int REQ_USER_EXISTS = CONTENT_USER + 11;

	// Contact Requests
	public static final int REQ_REFRESH_MESSAGE_DELIVERIES = CONTENT_CONTACT + 0;
	public static final int REQ_BLOCK_CONTACT = CONTENT_CONTACT + 1;

	// Conversation Requests
	public static final int REQ_REFRESH_CONVERSATIONS = CONTENT_CONVERSATION + 0;
	public static final int REQ_UPDATE_CONVERSATION_TOPIC = CONTENT_CONVERSATION + 1;
	public static final int REQ_UPDATE_CONVERSATION_AVATAR = CONTENT_CONVERSATION + 2;
	public static final int REQ_REFRESH_CONVERSATION = CONTENT_CONVERSATION + 3;
	public static final int REQ_CREATE_CONVERSATION = CONTENT_CONVERSATION + 4;
	public static final int REQ_DELETE_CONVERSATION = CONTENT_CONVERSATION + 5;
	public static final int REQ_LEAVE_CONVERSATION = CONTENT_CONVERSATION + 6;
	public static final int REQ_ADD_CONTACTS_TO_CONVERSATION = CONTENT_CONVERSATION + 7;

	// Chat Requests
	public static final int REQ_SEND_TEXT_MESSAGE = CONTENT_CHAT + 0;
	public static final int REQ_SEND_ATTACHMENT_MESSAGE = CONTENT_CHAT + 1;
	public static final int REQ_LOAD_EARLIER_MESSAGES = CONTENT_CHAT + 2;
	/**
	 * Offsets need not be contiguous: this code is 64 + 4 = 68.
	 */
	public static final int REQ_DELETE_MESSAGE = CONTENT_CHAT + 4;
	public static final int REQ_RESEND_MESSAGE = CONTENT_CHAT + 5;

	// Remote Requests
	public static final int REQ_CONFIRM_REMOTE_MESSAGE = CONTENT_REMOTE + 3;
	
	// External data Requests
	public static final int REQ_REFRESH_EXTERNALDATA = CONTENT_EXTERNALDATA + 0;

	private static int nextId;

	public ResultReceiver receiver;
	public int contentType;
	public int requestType;
	public int status;
	public int id;

	public AppRequest(int contentType, int requestType) {
		this.contentType = contentType;
		this.requestType = requestType;
		// Each request built locally takes a fresh id.
		id = getNextId();
	}

	@Override
	public boolean equals(Object object) {
		if (object != null && (object instanceof AppRequest)) {
			return ((AppRequest) object).id == id;
		} else {
			// For null or another type this falls back to Object's reference equality.
			return super.equals(object);
		}
	}

	@Override
	public int hashCode() {
		// Matches equals, since both look only at id.
		return id;
	}

	@Override
	public String toString() {
		return "AppRequest["
				+ id + ", "
				+ contentType + ", "
				+ requestType + ", "
				+ status + "]";
	}

	/**
	 * Synchronized so concurrent constructors never get the same id. The post-increment returns
	 * the old value, so the first id in a process is 0.
	 */
	private static synchronized int getNextId() {
		return nextId++;
	}

	/* PARCELABLE METHODS */

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// writeValue also accepts a null receiver, which readValue later restores as null.
		out.writeValue(receiver);
		out.writeInt(contentType);
		out.writeInt(requestType);
		out.writeInt(id);
	}

	public static final Parcelable.Creator<AppRequest> CREATOR = new Parcelable.Creator<AppRequest>() {
		@Override
		public AppRequest createFromParcel(Parcel in) {
			return new AppRequest(in);
		}

		@Override
		public AppRequest[] newArray(int size) {
			return new AppRequest[size];
		}
	};

	/**
	 * Keeps the sender's id instead of taking a new one, so the rebuilt request equals the
	 * original. AppResultReceiver's class loader is used to unmarshal the receiver.
	 */
	private AppRequest(Parcel in) {
		receiver = (ResultReceiver) in.readValue(AppResultReceiver.class.getClassLoader());
		contentType = in.readInt();
		requestType = in.readInt();
		id = in.readInt();
	}
}
