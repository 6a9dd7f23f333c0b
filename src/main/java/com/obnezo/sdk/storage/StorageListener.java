package com.obnezo.sdk.storage;

import java.util.HashMap;

/**
 * Receives the change events of {@link StorageHandler}, on the thread that wrote the change.
 */
public interface StorageListener {

    /**
     * @param action the event code, see the notifyListeners calls in {@link StorageHandler}
     * @param values the named values of the event
     */
    void notifyStorageChanged(int action, HashMap<String, Object> values);
}
