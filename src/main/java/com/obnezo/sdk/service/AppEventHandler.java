/*
 * Forwards the service's storage events to an app-supplied AppEventListener, whose class name is
 * read from application metadata. If that class is missing or fails to load, listener stays null
 * and every later step does nothing. After login, StorageHandler calls notifyStorageChanged, which
 * posts a message so the work runs in handleRequestMessage on this handler's looper. A batch of
 * received messages marks a conversation id, and onNewMessagesReceived fires only when a later
 * update for that same conversation arrives.
 */
package com.obnezo.sdk.service;

import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.obnezo.sdk.app.AppEventListener;
import com.obnezo.sdk.app.AppManager;
import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.Conversation;
import com.obnezo.sdk.storage.StorageHandler;
import com.obnezo.sdk.storage.StorageListener;

import java.util.HashMap;
import java.util.List;

public final class AppEventHandler extends ServiceHandler implements StorageListener
{
	private AppEventListener listener;
	// conversation with received messages, reported once its conversation update arrives
	private String conversationId;

	AppEventHandler(AppService service, Looper looper)
	{
		super(service, looper, "idtm_AppEventHandler");
		// obtainClass returns null for a null or empty name, which leaves the handler without a
		// listener.
		String className = AppManager.getApplicationMetaData(service, AppService.IDTM_EVENTLISTENER_CLASS);
		Class<?> clazz = obtainClass(className);
		if (clazz != null)
		{
			try
			{
				// The class needs an accessible no-argument constructor; on an access or
				// instantiation error only a warning is logged and listener stays null.
				this.listener = (AppEventListener) clazz.newInstance();
				this.listener.init(this);
			}
			catch (IllegalAccessException e)
			{
				Log.w(tag, e);
			}
			catch (InstantiationException e)
			{
				Log.w(tag, e);
			}
		}
	}

	void notifyLoggedIn()
	{	if (listener != null)
	{
		StorageHandler storageHandler = StorageHandler.getInstance(service);
		// Subscribing happens only here, so without a listener storage never calls
		// notifyStorageChanged.
		storageHandler.addListener(this);
	}
	}

	void notifyLoggedOut()
	{	if (listener != null)
	{
		StorageHandler storageHandler = StorageHandler.getInstance(service);
		storageHandler.removeListener(this);
	}
	}

	@Override
	public void destroy()
	{
		if (listener != null)
		{
			StorageHandler storageHandler = StorageHandler.getInstance(service);
			storageHandler.removeListener(this);
		}
	}

    public Context getContext ()
    {
        return service;
    }

	@Override
	void handleRequestMessage(Message msg)
	{
		if (listener != null)
		{
			// Messages that arrive after logout are dropped.
			if (!service.isLoggedIn())
				return;

			switch (msg.what)
			{
				case AppService.MESSAGE_ACTIVE_CONVERSATION:
					handleActiveConversation(msg);
					return;
				case AppService.MESSAGE_STORAGE_CHANGED:
					handleStorageChanged(msg);
					return;
				case AppService.MESSAGE_NOTIFICATION_DISABLE:
					handleNotificationsDisabled(msg);
					return;
				default:
					Log.w(tag, "Invalid message received: " + msg.what);
					return;
			}
		}
	}
	
	@Override
	public void notifyStorageChanged(int type, HashMap values)
	{
		// Posting rather than handling inline moves the work onto this handler's looper thread.
		Message m = obtainMessage();
		m.what = AppService.MESSAGE_STORAGE_CHANGED;
		m.obj = values;
		m.arg1 = type;
		sendMessage(m);
	}
	
	private void handleActiveConversation(Message msg)
	{
		String conversationId = msg.getData().getString("conversationid");
		listener.onActiveConversation(conversationId);
	}

	private void handleStorageChanged(Message msg)
	{
		StorageHandler storageHandler = StorageHandler.getInstance(service);
		String userId = storageHandler.getUserId();
		if (userId == null)
			return;
		
		HashMap values = (HashMap)msg.obj;
		if (values == null)
		{
			Log.w(tag, "HashMap cannot be null, ignore this message");
			return;
		}
		
		switch (msg.arg1)
		{
			case 6:
				ChatMessage chatMessage = (ChatMessage)values.get("message");
				// Reset first, so a message that does not qualify cancels any conversation still
				// pending from earlier.
				conversationId = null;
				if (checkValidMessage(chatMessage, userId))
					conversationId = chatMessage.conversationId;
				break;
			case 5:
				List<ChatMessage> messages = (List<ChatMessage>)values.get("messages");
				String messageConversationId = (String) values.get("conversationid");
				boolean valid = false;
				// One qualifying message is enough; for example, three of the user's own messages
				// plus one from another user still count as valid.
				for (ChatMessage message : messages)
				{
					if (checkValidMessage(message, userId))
					{
						valid = true;
						break;
					}
				}
				conversationId = null;
				if (valid)
					conversationId = messageConversationId;
				break;
			case 1:
				Conversation conversation = (Conversation)values.get("conversation");
				// The id is cleared after notifying, so further updates to the same conversation
				// stay silent until new messages mark it again.
				if (conversation.id.equals(conversationId))
				{
					listener.onNewMessagesReceived();
					conversationId = null;
				}
				break;
		}
	}

	private void handleNotificationsDisabled(Message msg)
	{
		listener.onNotificationsDisabled(msg.getData().getBoolean("notificationdisable"));
	}

	private boolean checkValidMessage(ChatMessage message, String userId)
	{
		// Only non-system messages with RECEIVED status from someone other than the current user
		// count.
		if ( (!message.isSystemMessage()) && (!message.senderId.equals(userId)) &&
				(message.status == ChatMessage.ChatMessageStatus.RECEIVED))
			return true;
		return false;
	}

	private Class<?> obtainClass(String name)
	{
		Class<?> clazz = null;
		if (name == null || name.length() == 0)
			return clazz;

		try
		{
			clazz = Class.forName(name);
		}
		catch (ClassNotFoundException e)
		{
	        Log.w(tag, e);
		}

		return clazz;
	}
}
