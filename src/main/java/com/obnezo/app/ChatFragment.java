package com.obnezo.app;

import android.support.v4.app.Fragment;
import android.view.View;

/**
 * A chat screen's fragment as its helpers (ChatInputHandler) see it.
 */
public interface ChatFragment {

    /**
     * @return true while the fragment is resumed and has loaded its conversation
     */
    boolean isActive();

    Fragment getFragment();

    /**
     * @return the fragment's view, which holds the input bar
     */
    View getRootView();
}
