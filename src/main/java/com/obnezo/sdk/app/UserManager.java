package com.obnezo.sdk.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.obnezo.sdk.data.User;
import com.obnezo.sdk.data.UserSettings;
import com.obnezo.sdk.server.OAuthData;
import com.obnezo.sdk.service.AppService;
import com.obnezo.sdk.storage.StorageHandler;
import com.obnezo.sdk.storage.StorageListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Class holding all API for user operations like login, logout, signup, password operations.
 */
public final class UserManager {

    /**
     * Type of verification code sent to the user
     */
    public enum VerificationCode {
        CODE_PASSWORD, CODE_SIGNUP
    }

    private static final String TAG = "idtm_" + UserManager.class.getSimpleName();
    private static final int MIN_PASSWORD_LENGTH = 3; // minimum characters to accept for a password

    private AppManager appManager;
    private CopyOnWriteArraySet<UserListener> listeners;
    private StorageListener storageListener;

    /**
     * Constructor
     * @param appManager the AppManager instance
     */
    UserManager(AppManager appManager) {
        this.appManager = appManager;
        this.listeners = new CopyOnWriteArraySet<>();
        initStorageListener();
    }

    /**
     * Store the current user settings
     * @param userSettings the settings to store
     */
    public void storeUserSettings(UserSettings userSettings) {
        Context context = appManager.getContext();
        if (context != null) {
            String sharedPrefName = appManager.getSharedPrefName();
            SharedPreferences settings = context.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            UserSettings oldSettings = getUserSettings();
            if (oldSettings.syncMessages != userSettings.syncMessages) {
                int value = userSettings.syncMessages ? 1 : 0;
                editor.putInt("syncmessages", value);
            }
            // commit() writes synchronously and blocks the calling thread until the preferences
            // are saved.
            editor.commit();
        }
    }

    /**
     * Get the user settings
     * @return UserSettings instance holding the user settings
     */
    public UserSettings getUserSettings() {
        UserSettings userSettings = null;
        Context context = appManager.getContext();
        if (context != null) {
            String sharedPrefName = appManager.getSharedPrefName();
            SharedPreferences settings = context.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
            boolean syncMessages = settings.getInt("syncmessages", 0) > 0;
            userSettings = new UserSettings(syncMessages);
        }
        return userSettings;
    }

    /**
     * Register an UserListener
     * @param l the UserListener
     */
    public synchronized void addListener(UserListener l) {
        this.listeners.add(l);
    }

    /**
     * Unregister an UserListener
     * @param l the UserListener
     */
    public synchronized void removeListener(UserListener l) {
        this.listeners.remove(l);
    }

    /**
     * Get if user has set an user name
     * @return true if user name was set, false otherwise
     */
    public boolean hasUserName() {
        boolean hasUsername = false;
        if (isLoggedIn()) {
            Context context = appManager.getContext();
            if (context != null) {
                String sharedPrefName = appManager.getSharedPrefName();
                SharedPreferences settings = context.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
                hasUsername = settings.getBoolean("hasusername", false);
            }
        }
        return hasUsername;
    }

    /**
     * Get if user is logged in.
     * @return true if user is logged in, false otherwise
     */
    public boolean isLoggedIn() {
        Context context = appManager.getContext();
        if (context != null) {
            String sharedPrefName = appManager.getSharedPrefName();
            SharedPreferences settings = context.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
            String oauthSessionToken = settings.getString("oauthsessiontoken", null);
            return oauthSessionToken != null;
        }
        return false;
    }

    /**
     * Check if a user exists
     * @param mobileNumber the user's mobile number
     * @return AppRequest instance
     */
    public AppRequest userExists(String mobileNumber) {
        if (mobileNumber == null || mobileNumber.length() == 0) {
            throw new IllegalArgumentException("Mobile number cannot be null or empty.");
        }
        AppRequest req = new AppRequest(AppRequest.CONTENT_USER, AppRequest.REQ_USER_EXISTS);
        Bundle data = new Bundle();
        data.putString("mobilenumber", mobileNumber);
        sendRequest(req, data, true);
        return req;
    }

    /**
     * Login a user
     * <br>
     * OnUserRequestFinished
     * <br>
     * OnUserRequestFailed
     * @param mobileNumber user's mobile number
     * @param password the user's password, can be null
     * @param externalAuthToken token from an external authorization service
     * @return AppRequest object
     */
    public AppRequest login(String mobileNumber, String password, String externalAuthToken) {
        if (mobileNumber == null || mobileNumber.length() == 0) {
            throw new IllegalArgumentException("Mobile number cannot be null or empty.");
        }
        // A null password is allowed here, but a given one must have at least MIN_PASSWORD_LENGTH
        // chars; "ab" throws, "abc" passes.
        if (password != null && password.length() < MIN_PASSWORD_LENGTH) {
            throw new IllegalArgumentException("Password must be minimum " + MIN_PASSWORD_LENGTH + " chars long");
        }
        // At least one credential must be non-empty. A null password with a null or empty token
        // throws.
        if (TextUtils.isEmpty(password) && TextUtils.isEmpty(externalAuthToken)) {
            throw new IllegalArgumentException("External Authentication Token cannot be empty if password is empty.");
        }

        AppRequest req = new AppRequest(AppRequest.CONTENT_USER, AppRequest.REQ_LOGIN);
        Bundle data = new Bundle();
        data.putString("mobilenumber", mobileNumber);
        // Null values are put into the bundle unchanged.
        data.putString("password", password);
        data.putString("externalauthtoken", externalAuthToken);
        sendRequest(req, data, true);
        return req;
    }

    /**
     * Logout a user
     * <br>
     * OnUserRequestFinished
     * <br>
     * OnUserRequestFailed
     * @return AppRequest object
     */
    public AppRequest logout() {
        AppRequest req = new AppRequest(AppRequest.CONTENT_USER, AppRequest.REQ_LOGOUT);
        sendRequest(req, null, true);
        return req;
    }

    /**
     * Signup (Request creating of a new user)
     * <br>
     * OnVerificationCodeReceived
     * <br>
     * OnUserRequestFinished
     * <br>
     * OnUserRequestFailed
     * @param mobileNumber the user's mobile number
     * @param password  desired password, can be null (optional)
     * @param externalAuthToken token from an external authentication service
     * @return AppRequest object
     */
    public AppRequest signupRequestCode(String mobileNumber, String password, String externalAuthToken) {
        if (mobileNumber == null || mobileNumber.length() == 0) {
            throw new IllegalArgumentException("Mobile number cannot be null or empty.");
        }
        // Unlike login, both password and externalAuthToken may be null here.
        if (password != null && password.length() < MIN_PASSWORD_LENGTH) {
            throw new IllegalArgumentException("Password must be minimum " + MIN_PASSWORD_LENGTH + " chars long.");
        }

        AppRequest req = new AppRequest(AppRequest.CONTENT_USER, AppRequest.REQ_SIGNUP_REQUEST_CODE);
        Bundle data = new Bundle();
        data.putString("mobilenumber", mobileNumber);
        data.putString("password", password);
        data.putString("externalauthtoken", externalAuthToken);
        sendRequest(req, data, true);
        return req;
    }

    /**
     * Verify account creation code received by requesting signup
     * @param mobileNumber the user's mobile number
     * @param verificationCode the verification code received
     * @return AppRequest object
     */
    public AppRequest signupVerifyCode(String mobileNumber, String verificationCode) {
        if (mobileNumber == null
                || mobileNumber.length() == 0
                || verificationCode == null
                || verificationCode.length() == 0) {
            throw new IllegalArgumentException("Mobile number and verification code cannot be null or empty.");
        }
        AppRequest req = new AppRequest(AppRequest.CONTENT_USER, AppRequest.REQ_SIGNUP_VERIFY_CODE);
        Bundle data = new Bundle();
        data.putString("mobilenumber", mobileNumber);
        data.putString("verificationcode", verificationCode);
        sendRequest(req, data, true);
        return req;
    }

    /**
     * Delete user
     * <br>
     * OnUserRequestFinished
     * <br>
     * OnUserRequestFailed
     * @return AppRequest object
     */
    public AppRequest deleteUser() {
        AppRequest req = new AppRequest(AppRequest.CONTENT_USER, AppRequest.REQ_DELETE_USER);
        sendRequest(req, null, true);
        return req;
    }

    /**
     * Reset password (request reset a password for a given user)
     * <br>
     * OnVerificationCodeReceived
     * <br>
     * OnUserRequestFinished
     * <br>
     * OnUserRequestFailed
     * @param mobileNumber the user's mobile number
     * @param password new password
     * @return AppRequest object
     */
    public AppRequest resetPasswordRequest(String mobileNumber, String password) {
        if (mobileNumber == null || mobileNumber.length() == 0) {
            throw new IllegalArgumentException("Mobile number cannot be null or empty.");
        }
        // Unlike signupRequestCode, a password is required here.
        if (password == null || password.length() < MIN_PASSWORD_LENGTH) {
            throw new IllegalArgumentException("Password cannot be null and must be minimum " + MIN_PASSWORD_LENGTH + " chars long.");
        }

        AppRequest req = new AppRequest(AppRequest.CONTENT_USER, AppRequest.REQ_RESET_PASSWORD_REQUEST);
        Bundle data = new Bundle();
        data.putString("mobilenumber", mobileNumber);
        data.putSerializable("password", password);
        sendRequest(req, data, true);
        return req;
    }

    /**
     * Verify code received by requesting resetting a password
     * @param mobileNumber the user's mobile number
     * @param verificationCode verification code sent to user
     * @param newPassword new password
     * @return AppRequest object
     */
    public AppRequest resetPasswordVerifyCode(String mobileNumber, String verificationCode, String newPassword) {
        if (mobileNumber == null || mobileNumber.length() == 0) {
            throw new IllegalArgumentException("Mobile number cannot be null or empty.");
        }
        if (verificationCode == null || verificationCode.length() == 0) {
            throw new IllegalArgumentException("verificationCode cannot be null or empty.");
        }
        if (newPassword == null || newPassword.length() < MIN_PASSWORD_LENGTH) {
            throw new IllegalArgumentException("Password cannot be null and must be minimum " + MIN_PASSWORD_LENGTH + " chars long.");
        }

        AppRequest req = new AppRequest(AppRequest.CONTENT_USER, AppRequest.REQ_RESET_PASSWORD_VERIFY_CODE);
        Bundle data = new Bundle();
        data.putString("mobilenumber", mobileNumber);
        data.putString("verificationcode", verificationCode);
        data.putString("password", newPassword);
        sendRequest(req, data, true);
        return req;
    }

    /**
     * Change the password of the current user
     * @param newPassword new password
     * @return AppRequest object
     */
    public AppRequest changePassword(String newPassword) {
        if (newPassword == null || newPassword.length() < MIN_PASSWORD_LENGTH) {
            throw new IllegalArgumentException("Passwords cannot be null and must be minimum " + MIN_PASSWORD_LENGTH + " chars long.");
        }
        AppRequest req = new AppRequest(AppRequest.CONTENT_USER, AppRequest.REQ_CHANGE_PASSWORD);
        Bundle data = new Bundle();
        data.putString("password", newPassword);
        sendRequest(req, data, true);
        return req;
    }

    /**
     * Update user details (first name and last name)
     * The first name must not be empty.
     * <br>
     * OnUserRequestFinished
     * <br>
     * OnUserRequestFailed
     * @param firstName the first name of the user (cannot be empty)
     * @param lastName the last name of the user (optional)
     * @return AppRequest object
     */
    public AppRequest updateUserDetails(String firstName, String lastName) {
        // Only a zero-length first name throws; null passes this check and is sent as null.
        if (firstName != null && firstName.length() == 0) {
            throw new IllegalArgumentException("First name cannot be null or empty.");
        }
        AppRequest req = new AppRequest(AppRequest.CONTENT_USER, AppRequest.REQ_UPDATE_USER_DETAILS);
        Bundle data = new Bundle();
        data.putString("firstname", firstName);
        data.putString("lastname", lastName);
        sendRequest(req, data, true);
        return req;
    }

    /**
     * Update the user avatar
     * <br>
     * OnUserRequestFinished
     * <br>
     * OnUserRequestFailed
     * @param avatarImageUri the URI of the avatar image
     * @param mimetype mimetype of this image
     * @return AppRequest
     */
    public AppRequest updateUserAvatar(Uri avatarImageUri, String mimetype) {
        if (avatarImageUri == null) {
            throw new IllegalArgumentException("Avatar image Uri cannot be null");
        }
        if (mimetype == null || mimetype.length() == 0) {
            throw new IllegalArgumentException("Mimetype cannot be null or empty.");
        }
        AppRequest req = new AppRequest(AppRequest.CONTENT_USER, AppRequest.REQ_UPDATE_USER_AVATAR);
        Bundle data = new Bundle();
        // The Uri is sent in its string form.
        data.putString("useravatar", avatarImageUri.toString());
        data.putString("mimetype", mimetype);
        sendRequest(req, data, true);
        return req;
    }

    /**
     * Get user local instance
     * This call does not make a request to server, just get the local stored user.
     * @return User object
     */
    public User getUser() {
        // Reads local storage only and returns null when there is no context.
        User user = null;
        Context context = AppManager.getInstance().getContext();
        if (context != null) {
            StorageHandler storageHandler = StorageHandler.getInstance(context);
            user = storageHandler.getUser();
        }
        return user;
    }

    /**
     * Get current user oauth2 data
     * @return OAuthData object, or null when there is no context
     */
    public OAuthData getOauthData() {
        // The preference name is built here from the package name rather than taken from
        // getSharedPrefName(). The session token is null when none is stored.
        OAuthData oauthData = null;
        Context appContext = AppManager.getInstance().getContext();
        SharedPreferences settings = appContext == null ? null : appContext.getSharedPreferences("idtm_" + appContext.getPackageName(), Context.MODE_PRIVATE);
        if (settings != null) {
            oauthData = new OAuthData(AppManager.getApplicationMetaData(appContext, AppService.IDTM_CONSUMER_KEY),
                                      settings.getString("oauthsessiontoken", null));
        }
        return oauthData;
    }

    /**
     * Stop UserManager
     */
    synchronized void stop() {
        // Clears listeners before detaching from storage, so no callback reaches a former listener
        // after this returns.
        listeners.clear();
        StorageHandler storageHandler = StorageHandler.getInstance(appManager.getContext());
        storageHandler.removeListener(storageListener);
    }

    /**
     * Get the execution status of a request
     * @param requestId the AppRequest id
     * @return the status of the request
     */
    public int getRequestStatus(int requestId) {
        return appManager.getRequestStatus(requestId);
    }

    /**
     * Send the request to the AppService
     * @param request the AppRequest
     * @param data the request parameters data
     * @param addListener true if do want to be called back when the request service is complete
     * @return the AppRequest
     */
    private AppRequest sendRequest(AppRequest request, Bundle data, boolean addListener) {
        if (addListener) {
            // A receiver is attached only when addListener is true, and every caller here passes
            // true. The receiver's result code is handed on as the request id that
            // notifyListeners(int, Bundle) looks up.
            request.receiver = new AppResultReceiver() {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    notifyListeners(resultCode, resultData);
                }
            };
        }
        appManager.sendRequest(request, data);
        return request;
    }

    /**
     * Posts to the main looper, so onVerificationCodeReceived always runs on the main thread
     * whatever thread calls this.
     */
    void notifyVerificationCodeReceived(final VerificationCode type, final String code) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyListeners(type, code);
            }
        });
    }

    /**
     * Synchronized like addListener and removeListener, so the set is not changed by another
     * thread while it is iterated.
     */
    private synchronized void notifyListeners(VerificationCode type, String code) {
        Iterator<UserListener> iter = listeners.iterator();
        while (iter.hasNext()) {
            UserListener l = iter.next();
            l.onVerificationCodeReceived(type, code);
        }
    }

    /**
     * Takes the request out of the pending set before notifying, so a second result for the same
     * id, or a result for an unknown id, finds null and reaches no listener. Every status other
     * than STATUS_FAILED is reported through onUserRequestFinished.
     */
    private synchronized void notifyListeners(int requestId, Bundle resultData) {
        AppRequest appRequest = appManager.removeRequest(requestId);
        if (appRequest != null) {
            appRequest.status = resultData.getInt("status");
            Iterator<UserListener> iter;
            switch (appRequest.status) {
                case AppRequest.STATUS_FAILED:
                    // Passed to listeners as read, null included when the bundle carries no
                    // "requesterror" entry.
                    RequestError requestError = resultData.getParcelable("requesterror");
                    iter = listeners.iterator();
                    while (iter.hasNext()) {
                        UserListener l = iter.next();
                        l.onUserRequestFailed(appRequest, requestError);
                    }
                    break;
                default:
                    iter = listeners.iterator();
                    while (iter.hasNext()) {
                        UserListener l = iter.next();
                        l.onUserRequestFinished(appRequest, resultData);
                    }
                    break;
            }
        }
    }

    private void initStorageListener() {
        // Storage changes may be reported on any thread; each one is reposted to the main looper
        // so UserListener.onUserStored runs there.
        storageListener = new StorageListener() {
            @Override
            public void notifyStorageChanged(final int what, final HashMap<String, Object> params) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleNotifyStorageChanged(what, params);
                    }
                });
            }
        };
        // Registered from the constructor, so the listener stays attached to StorageHandler until
        // stop() is called.
        StorageHandler storageHandler = StorageHandler.getInstance(appManager.getContext());
        storageHandler.addListener(storageListener);
    }

    /**
     * Only what == 15 reaches listeners; every other change is ignored. For 15, params must hold a
     * User under "user" or the cast throws.
     */
    private void handleNotifyStorageChanged(int what, HashMap<String, Object> params) {
        Iterator<UserListener> iter;
        switch (what) {
            case 15: // user stored
                User user = (User) params.get("user");
                iter = listeners.iterator();
                while (iter.hasNext()) {
                    UserListener l = iter.next();
                    l.onUserStored(user);
                }
                break;
            default:
                break;
        }
    }
}
