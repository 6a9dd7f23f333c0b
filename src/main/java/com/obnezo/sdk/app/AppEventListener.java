/*
 * Base class for receiving app-level events from an AppEventHandler. init must be given the
 * handler before getContext, which delegates to it, and each callback does nothing unless
 * overridden.
 */
package com.obnezo.sdk.app;

import android.content.Context;

import com.obnezo.sdk.service.AppEventHandler;

public abstract class AppEventListener {
    private AppEventHandler handler;

    public final void init(AppEventHandler handler) {
        this.handler = handler;
    }

    public Context getContext() {
        return handler.getContext();
    }

    public void onNotificationsDisabled(boolean disabled) {
    }

    public void onActiveConversation(String conversationId) {
    }

    public void onNewMessagesReceived() {
    }
}
