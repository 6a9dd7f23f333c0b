package com.obnezo.sdk.app;

import android.os.Bundle;

import com.obnezo.sdk.data.User;

/**
 * Receives the results of {@link UserManager} requests and the user's storage changes, on the
 * main thread.
 */
public interface UserListener {

    void onUserRequestFinished(AppRequest request, Bundle values);

    /**
     * @param error the reason, or null when the service gave none
     */
    void onUserRequestFailed(AppRequest request, RequestError error);

    void onUserStored(User user);

    /**
     * A verification code arrived by SMS.
     */
    void onVerificationCodeReceived(UserManager.VerificationCode type, String code);
}
