/*
 * Wraps the account endpoints of a REST server as blocking calls that each return a ResponseData.
 * Each request method first checks its arguments and can return an invalid-argument or
 * not-logged-in response without touching the network, then builds a path under account on
 * serverUrl, opens a GET, POST, PUT or DELETE connection, writes a UTF-8 JSON body where needed
 * and reads the status code. A 200 body goes to a matching private handler that parses the JSON
 * into entries such as access_token, exists, confirmdata or user, while other codes go to
 * handleErrorResponse and thrown exceptions to handleException. The connection and its streams sit
 * in the inherited conn, in and out fields, which each call overwrites and follows with close() in
 * its finally block, so an instance carries one request at a time.
 */
package com.obnezo.sdk.server;

import android.net.Uri;
import android.text.TextUtils;

import com.obnezo.sdk.data.ConfirmData;
import com.obnezo.sdk.data.User;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserConnection extends ServerConnection {

    /**
     * Log tag handed to ServerConnection through the constructor.
     */
    public static final String TAG = "idtm_UserConnection";
    /**
     * This is the minimum length enforced by login, signupRequestCode and changePassword.
     */
    public static final int MIN_PASSWORD_LENGTH = 3;

    /**
     * JSON keys for request bodies and parsed replies. MSISDN, MSISDNS and CONFIRM_MSISDN all hold
     * msisdn, so the key sent by the signup, confirm and reset bodies is the same one
     * parseConfirmData and parseUser read back.
     */
    private static final String ACCESS_TOKEN = "access_token";
    private static final String FIRSTNAME = "firstname";
    private static final String LASTNAME = "lastname";
    private static final String MSISDNS = "msisdn";
    private static final String AVATAR_URL = "avatar_url";
    private static final String ID = "id";
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    private static final String MSISDN = "msisdn";
    private static final String CONFIRM_MSISDN = "msisdn";
    private static final String CONFIRM_RETRYCOUNT = "retry_count";
    private static final String CONFIRM_STATUS = "status";
    private static final String CONFIRM_VIA = "confirmation_via";
    private static final String CONFIRM_TYPE = "confirmation_type";
    /**
     * Names the optional nested object in a confirm-data reply from which parseConfirmData takes
     * access_token.
     */
    private static final String AUTHORIZATION = "authorization";
    private static final String VERIFICATION_CODE = "verification_code";
    private static final String CONSUMER_KEY = "consumer_key";
    private static final String EXTERNAL_AUTH_TOKEN = "external_auth_token";
    private static final String UDID = "udid";

    /**
     * Hands the base URL and TAG to ServerConnection; no request is made here.
     */
    public UserConnection(String url) {
        super(url, TAG);
    }

    /**
     * Checks if a given mobile number already exists on the server.
     *
     * @param data         data
     * @param mobileNumber mobile number of the user that will be checked
     * @return an object with two values:
     * -# a feedback code
     * -# (if code=200) exists: whether the mobile number is known
     */
    public ResponseData userExists(OAuthData data, String mobileNumber) {
        // Argument checks sit before the try block, so these early exits open no connection and
        // never reach close().
        if (data == null) {
            return invalidArgumentResponse("data cannot be null.");
        }
        if (mobileNumber == null || mobileNumber.length() == 0) {
            return invalidArgumentResponse("Mobilenumber cannot not be null or empty");
        }

        try {
            // appendPath encodes each segment, so a mobile number +4912345 becomes the segment
            // %2B4912345 and the request path ends in account/%2B4912345/exists.
            Uri u = Uri.parse(serverUrl).buildUpon()
                    .appendPath("account").appendPath(mobileNumber)
                    .appendPath("exists")
                    .build();

            ResponseData resp;

            conn = createGetConnection(u.toString());
            // setSessionToken gets conn before connect(), while the request can still be
            // configured.
            setSessionToken(conn, data);
            conn.connect();
            // getResponseCode blocks until the server answers; only 200 reads the body here, and
            // any other code is passed with conn to handleErrorResponse along with a label naming
            // the call.
            int rc = conn.getResponseCode();
            switch (rc) {
                case HttpURLConnection.HTTP_OK:
                    in = conn.getInputStream();
                    // A JSONException thrown while parsing the body is caught below and converted
                    // by handleException.
                    resp = handleUserExistsOk(readInputStream(in));
                    break;

                default:
                    resp = handleErrorResponse("userExists", rc, conn);
                    break;
            }
            return resp;
        } catch (Exception e) {
            // IO and parse failures from the try block end here instead of propagating, so
            // failures come back through the return value rather than as exceptions.
            return handleException(e);
        } finally {
            // close() runs after the return value is computed, on success, error and exception
            // paths alike, including the -13 returns from the body-building blocks in the POST and
            // PUT methods.
            close();
        }
    }

    /**
     * Tries to log in a user with a given credentials.
     *
     * @param data         data
     * @param mobileNumber mobile number
     * @param password     password (can be null if an external auth token is provided)
     * @param extAuthToken the external authentication token
     * @return an object with a feedback code. If code=200 it will also provide:
     * -# accessToken (if code=200): The token that will be used for further method calls for authorization
     */
    public ResponseData login(OAuthData data, String mobileNumber, String password, String extAuthToken) {
        if (data == null) {
            return invalidArgumentResponse("data cannot be null.");
        }
        if (TextUtils.isEmpty(mobileNumber)) {
            return invalidArgumentResponse("Mobilenumber cannot not be null or empty");
        }
        // Trace: null passes this check, ab (2 < 3) fails, and the empty string fails too (0 < 3),
        // so an empty password is rejected here before the token check below.
        if (password != null && password.length() < MIN_PASSWORD_LENGTH) {
            return invalidArgumentResponse("password cannot have less then " + MIN_PASSWORD_LENGTH + " characters");
        }
        // Reached only with a null or 3+ character password; a null password then needs a
        // non-empty extAuthToken, so null password with an empty token is refused.
        if (TextUtils.isEmpty(password) && TextUtils.isEmpty(extAuthToken)) {
            return invalidArgumentResponse("External authentication token cannot be empty if the password is empty");
        }

        try {
            Uri u = Uri.parse(serverUrl).buildUpon()
                    .appendPath("account").appendPath("login")
                    .build();
            // The body is built in its own try so a JSONException from put() returns code -13 with
            // the exception instead of going through handleException; it is still inside the outer
            // try, so close() still runs.
            String jsonParams;
            try {
                JSONObject params = new JSONObject();
                params.put(USERNAME, mobileNumber);
                params.put(CONSUMER_KEY, data.consumerKey);
                // Only non-empty credentials are added, so the body carries a password, a token or
                // both, and no key at all for an absent one.
                if (!TextUtils.isEmpty(password)) {
                    params.put(PASSWORD, password);
                }
                if (!TextUtils.isEmpty(extAuthToken)) {
                    params.put(EXTERNAL_AUTH_TOKEN, extAuthToken);
                }
                jsonParams = params.toString();
            } catch (JSONException e) {
                return new ResponseData(-13, e);
            }

            ResponseData resp;

            conn = createJSONPostConnection(u.toString());
            // The grant type is applied before getOutputStream below, which opens the connection;
            // the later connect() then has nothing to do, since HttpURLConnection ignores
            // connect() on an open connection.
            setOauthGrantType(conn, "password");
            out = conn.getOutputStream();
            // The body goes out as UTF-8 bytes, so a character such as é takes two bytes; out is
            // closed before the response code is read so the request body is complete.
            out.write(jsonParams.getBytes("UTF-8"));
            out.close();
            conn.connect();
            int rc = conn.getResponseCode();
            switch (rc) {
                case HttpURLConnection.HTTP_OK:
                    in = conn.getInputStream();
                    resp = handleLoginOk(readInputStream(in));
                    break;

                default:
                    resp = handleErrorResponse("Login", rc, conn);
                    break;
            }
            return resp;
        } catch (Exception e) {
            return handleException(e);
        } finally {
            close();
        }

    }

    /**
     * Logs out the user.
     *
     * @param data         data
     * @param pushId not used
     * @return status. OK is 200.
     */
    public ResponseData logout(OAuthData data, String pushId) {
        if (data == null) {
            return invalidArgumentResponse("data cannot be null.");
        }

        // A data object without a stored token is refused locally with notLoggedInResponse, so no
        // request is sent.
        if (!data.containsToken()) {
            return notLoggedInResponse();
        }


        try {
            Uri u = Uri.parse(serverUrl).buildUpon()
                    .appendPath("account").appendPath("logout")
                    .build();

            ResponseData resp;

            conn = createGetConnection(u.toString());
            setSessionToken(conn, data);
            conn.connect();
            int rc = conn.getResponseCode();
            switch (rc) {
                case HttpURLConnection.HTTP_OK:
                    in = conn.getInputStream();
                    // handleLogoutOk also checks the body's status field, so an HTTP 200 can still
                    // come back as code -12.
                    resp = handleLogoutOk(readInputStream(in));
                    break;

                default:
                    resp = handleErrorResponse("Logout", rc, conn);
                    break;
            }
            return resp;
        } catch (Exception e) {
            return handleException(e);
        } finally {
            close();
        }
    }

    /**
     * Deletes a user
     *
     * @param data data
     * @return status. OK is 200.
     */
    public ResponseData deleteUser(OAuthData data) {
        if (data == null) {
            return invalidArgumentResponse("OAuthData cannot be null.");
        }
        if (!data.containsToken()) {
            return notLoggedInResponse();
        }

        try {
            Uri u = Uri.parse(serverUrl).buildUpon()
                    .appendPath("account").appendPath("me")
                    .build();

            ResponseData resp;

            // DELETE on account/me, the same path getUser reads and changePassword, updateUser and
            // updateUserAvatar write with PUT; only the HTTP method differs between these calls.
            conn = createDeleteConnection(u.toString());
            setSessionToken(conn, data);
            conn.connect();
            int rc = conn.getResponseCode();
            switch (rc) {
                case HttpURLConnection.HTTP_OK:
                    in = conn.getInputStream();
                    resp = handleDeleteUserOk(readInputStream(in));
                    break;

                default:
                    resp = handleErrorResponse("deleteUser", rc, conn);
                    break;
            }
            return resp;
        } catch (Exception e) {
            return handleException(e);
        } finally {
            close();
        }
    }

    /**
     * Finds the used confirmation method
     *
     * @param msisdn           mobile number
     * @param confirmationType signup or reset_password
     * @return status. OK is 200, and also returns:
     * -# the confirmation method "confirmation_via" (string)
     */
    public ResponseData confirmationMethod(String msisdn, String confirmationType) {
        if (msisdn == null || msisdn.length() == 0) {
            return invalidArgumentResponse("msisdn cannot be null or empty");
        }

        // Only the exact lowercase strings signup and reset_password pass; null or a value such as
        // Signup is refused with a message naming it.
        if (!"signup".equals(confirmationType)
                && !"reset_password".equals(confirmationType)) {
            return invalidArgumentResponse("unsupported confirmation type: "+confirmationType+", should be either signup or reset_password");
        }
        try {
            // Needs no OAuthData or session token; the type goes into the query, so msisdn 12345
            // with type signup requests account/12345/confirmationmethod?confirmation_type=signup.
            Uri u = Uri.parse(serverUrl).buildUpon()
                    .appendPath("account").appendPath(msisdn)
                    .appendPath("confirmationmethod")
                    .appendQueryParameter(CONFIRM_TYPE, confirmationType)
                    .build();

            ResponseData resp;

            conn = createGetConnection(u.toString());
            conn.connect();
            int rc = conn.getResponseCode();
            switch (rc) {
                case HttpURLConnection.HTTP_OK:
                    in = conn.getInputStream();
                    resp = handleConfirmationMethodOk(readInputStream(in));
                    break;
                default:
                    // Unlike the other calls, this one passes an empty label to
                    // handleErrorResponse.
                    resp = handleErrorResponse("", rc, conn);
                    break;
            }
            return resp;
        } catch (Exception e) {
            return handleException(e);
        } finally {
            close();
        }
    }

    /**
     * Requests a code for signup
     *
     * @param data         data
     * @param mobileNumber mobile number
     * @param password     NULL or a password that will be used along with the verification code for
     *                     login. If not NULL it should be at least 3 characters long.
     * @param extAuthToken An external authorization token
     * @return an object with status, code and message.
     * -# If code=200, the confirm data will also be set
     */
    public ResponseData signupRequestCode(OAuthData data, String mobileNumber, String password, String extAuthToken) {
        if (data == null) {
            return invalidArgumentResponse("data cannot be null.");
        }
        if (TextUtils.isEmpty(mobileNumber)) {
            return invalidArgumentResponse("Mobilenumber cannot not be null or empty");
        }
        // Unlike login, a null password with no external token is accepted here.
        if (password != null && password.length() < MIN_PASSWORD_LENGTH) {
            return invalidArgumentResponse("password cannot have less then " + MIN_PASSWORD_LENGTH + " characters");
        }

        try {
            Uri u = Uri.parse(serverUrl).buildUpon()
                    .appendPath("account").appendPath("signup")
                    .build();
            String jsonParams;
            try {
                JSONObject params = new JSONObject();
                // Body keys: consumer_key and msisdn always, external_auth_token and password only
                // when non-empty; an empty password never gets here because the length check above
                // rejects it.
                params.put(CONSUMER_KEY, data.consumerKey);
                params.put(MSISDN, mobileNumber);
                if (!TextUtils.isEmpty(extAuthToken)) {
                    params.put(EXTERNAL_AUTH_TOKEN, extAuthToken);
                }
                if (!TextUtils.isEmpty(password)) {
                    params.put(PASSWORD, password);
                }
                jsonParams = params.toString();
            } catch (JSONException e) {
                return new ResponseData(-13, e);
            }

            ResponseData resp;

            // Unlike login, no grant type or session token is applied to this POST.
            conn = createJSONPostConnection(u.toString());
            out = conn.getOutputStream();
            out.write(jsonParams.getBytes("UTF-8"));
            out.close();
            conn.connect();
            int rc = conn.getResponseCode();
            switch (rc) {
                case HttpURLConnection.HTTP_OK:
                    in = conn.getInputStream();
                    // On 200 the reply becomes a ConfirmData under confirmdata; a reply missing a
                    // required field or carrying an unknown enum value makes parseConfirmData
                    // throw, which lands in handleException.
                    resp = handleSignUpRequestCodeOk(readInputStream(in));
                    break;

                default:
                    resp = handleErrorResponse("SignupRequestCode", rc, conn);
                    break;
            }
            return resp;
        } catch (Exception e) {
            return handleException(e);
        } finally {
            close();
        }

    }

    /**
     * Verifies the verification code for signup and, if it is correct, authorizes the user
     *
     * @param data             data
     * @param mobileNumber     mobile number
     * @param password         NULL or the password
     * @param verificationCode the code that the user received
     * @return an object with two values:
     * -# a feedback code
     * -# (if code=200) access token
     */
    public ResponseData confirmCode(OAuthData data, String mobileNumber, String password, String verificationCode) {
        if (data == null) {
            return invalidArgumentResponse("data cannot be null.");
        }
        if (mobileNumber == null || mobileNumber.length() == 0) {
            return invalidArgumentResponse("Mobilenumber cannot not be null or empty");
        }

        // Data, mobile number and verification code are required, while the password stays
        // optional and no minimum length is checked for it here.
        if (verificationCode == null || verificationCode.length() == 0) {
            return invalidArgumentResponse("verificationCode cannot not be null or empty");
        }

        try {
            Uri u = Uri.parse(serverUrl).buildUpon()
                    .appendPath("account").appendPath("confirm")
                    .build();
            String jsonParams;
            try {
                JSONObject params = new JSONObject();
                params.put(MSISDN, mobileNumber);
                params.put(VERIFICATION_CODE, verificationCode);
                params.put(CONSUMER_KEY, data.consumerKey);
                // Same test as !TextUtils.isEmpty: a null or empty password leaves the key out, so
                // password "" sends only msisdn, verification_code and consumer_key.
                if (password != null && !password.isEmpty()) {
                    params.put(PASSWORD, password);
                }
                jsonParams = params.toString();
            } catch (JSONException e) {
                return new ResponseData(-13, e);
            }
            ResponseData resp;
            conn = createJSONPostConnection(u.toString());
            out = conn.getOutputStream();
            out.write(jsonParams.getBytes("UTF-8"));
            out.close();
            conn.connect();
            int rc = conn.getResponseCode();
            switch (rc) {
                case HttpURLConnection.HTTP_OK:
                    in = conn.getInputStream();
                    resp = handleConfirmCodeOk(readInputStream(in));
                    break;

                default:
                    resp = handleErrorResponse("SignupVerifyCode", rc, conn);
                    break;
            }
            return resp;
        } catch (Exception e) {
            return handleException(e);
        } finally {
            close();
        }

    }

    /**
     * Starts the reset password procedure
     *
     * @param msisdn   mobile number
     * @param password New password
     * @return an object with status, code and message.
     * -# If code=200, the confirm data will also be set
     */
    public ResponseData resetPasswordRequest(String msisdn, String password) {

        if (msisdn == null || msisdn.length() == 0) {
            return invalidArgumentResponse("Msisdn cannot not be null or empty");
        }
        // The new password only has to be non-empty here; MIN_PASSWORD_LENGTH is not applied, so
        // ab passes.
        if (password == null || password.length() == 0) {
            return invalidArgumentResponse("Password cannot not be null or empty");
        }

        try {
            Uri u = Uri.parse(serverUrl).buildUpon()
                    .appendPath("account").appendPath("resetpassword")
                    .build();
            String jsonParams;
            try {
                // No consumer key or token is sent; the body holds just the msisdn and password
                // keys.
                JSONObject params = new JSONObject();
                params.put(MSISDN, msisdn);
                params.put(PASSWORD, password);
                jsonParams = params.toString();
            } catch (JSONException e) {
                return new ResponseData(-13, e);
            }
            ResponseData resp;

            conn = createJSONPostConnection(u.toString());
            out = conn.getOutputStream();
            out.write(jsonParams.getBytes("UTF-8"));
            out.close();
            conn.connect();
            int rc = conn.getResponseCode();
            switch (rc) {
                case HttpURLConnection.HTTP_OK:
                    in = conn.getInputStream();
                    // As with signup, a 200 yields ConfirmData under confirmdata, built by the
                    // same parseConfirmData.
                    resp = handleResetPasswordRequestOk(readInputStream(in));
                    break;

                default:
                    resp = handleErrorResponse("ResetPasswordRequest", rc, conn);
                    break;
            }
            return resp;
        } catch (Exception e) {
            return handleException(e);
        } finally {
            close();
        }
    }

    /**
     * Changes the password of the currently logged user
     *
     * @param data         data
     * @param newPassword The new password to be used by the currently logged user
     * @return an object with status, code, message and user
     */
    public ResponseData changePassword(OAuthData data, String newPassword) {
        if (data == null) {
            return invalidArgumentResponse("OAuthData cannot be null.");
        }
        // Checked before the token, so a short password is reported as an invalid argument even
        // for a caller without a token; null and ab both fail.
        if (newPassword == null || newPassword.length() < MIN_PASSWORD_LENGTH) {
            return invalidArgumentResponse("newPassword cannot not be null or have less then " + MIN_PASSWORD_LENGTH + " characters");
        }
        if (!data.containsToken()) {
            return notLoggedInResponse();
        }

        try {
            Uri u = Uri.parse(serverUrl).buildUpon()
                    .appendPath("account").appendPath("me")
                    .build();
            String jsonParams;
            try {
                JSONObject params = new JSONObject();
                params.put(PASSWORD, newPassword);
                jsonParams = params.toString();
            } catch (JSONException e) {
                return new ResponseData(-13, e);
            }

            ResponseData resp;

            // PUT on account/me with only the password key; the session token is set before
            // getOutputStream connects the request.
            conn = createJSONPutConnection(u.toString());
            setSessionToken(conn, data);
            out = conn.getOutputStream();
            out.write(jsonParams.getBytes("UTF-8"));
            out.close();
            conn.connect();
            int rc = conn.getResponseCode();
            switch (rc) {
                case HttpURLConnection.HTTP_OK:
                    in = conn.getInputStream();
                    // A successful change returns the account parsed by parseUser under the key
                    // user.
                    resp = handleChangePasswordOk(readInputStream(in));
                    break;

                default:
                    resp = handleErrorResponse("ChangePassword", rc, conn);
                    break;
            }
            return resp;
        } catch (Exception e) {
            return handleException(e);
        } finally {
            close();
        }
    }

    /**
     * Returns the currently logged user
     *
     * @param data data
     * @return an object with status, code, message and user
     */
    public ResponseData getUser(OAuthData data) {
        if (data == null) {
            return invalidArgumentResponse("OAuthData cannot be null.");
        }

        if (!data.containsToken()) {
            return notLoggedInResponse();
        }

        try {
            Uri u = Uri.parse(serverUrl).buildUpon()
                    .appendPath("account").appendPath("me")
                    .build();

            ResponseData resp;

            // GET on account/me with the session token; the reply becomes a User through
            // parseUser.
            conn = createGetConnection(u.toString());
            setSessionToken(conn, data);
            conn.connect();
            int rc = conn.getResponseCode();
            switch (rc) {
                case HttpURLConnection.HTTP_OK:
                    in = conn.getInputStream();
                    resp = handleGetUserOk(readInputStream(in));
                    break;

                default:
                    resp = handleErrorResponse("getUser", rc, conn);
                    break;
            }
            return resp;
        } catch (Exception e) {
            return handleException(e);
        } finally {
            close();
        }
    }

    /**
     * Updates the current user's first name and last name
     *
     * @param data      data
     * @param firstName New first name
     * @param lastName  New last name
     * @return an object with status, code, message and user
     */
    public ResponseData updateUser(OAuthData data, String firstName, String lastName) {
        if (data == null) {
            return invalidArgumentResponse("data cannot be null.");
        }
        // Only the empty string is refused; a null firstName passes this check.
        if (firstName != null && firstName.length() == 0) {
            return invalidArgumentResponse("First name cannot be null or empty.");
        }
        if (!data.containsToken()) {
            return notLoggedInResponse();
        }

        try {
            Uri u = Uri.parse(serverUrl).buildUpon()
                    .appendPath("account").appendPath("me")
                    .build();
            String jsonParams;
            try {
                JSONObject params = new JSONObject();
                // JSONObject.put with a null value removes the key, so a null first or last name
                // is left out of the body; with both null the body is {}.
                params.put(FIRSTNAME, firstName);
                params.put(LASTNAME, lastName);
                jsonParams = params.toString();
            } catch (JSONException e) {
                return new ResponseData(-13, e);
            }

            ResponseData resp;

            conn = createJSONPutConnection(u.toString());
            setSessionToken(conn, data);
            out = conn.getOutputStream();
            out.write(jsonParams.getBytes("UTF-8"));
            out.close();
            conn.connect();
            int rc = conn.getResponseCode();
            switch (rc) {
                case HttpURLConnection.HTTP_OK:
                    in = conn.getInputStream();
                    resp = handleUpdateUserOK(readInputStream(in));
                    break;

                default:
                    resp = handleErrorResponse("updateUser", rc, conn);
                    break;
            }
            return resp;
        } catch (Exception e) {
            return handleException(e);
        } finally {
            close();
        }
    }

    /**
     * Updates the avatar of the current user
     *
     * @param data     data
     * @param avatarUrl URL of the new avatar
     * @return an object with status, code, message and user
     */
    public ResponseData updateUserAvatar(OAuthData data, String avatarUrl) {
        if (data == null) {
            return invalidArgumentResponse("data cannot be null.");
        }
        // Only the empty string is refused; a null avatarUrl passes, and put then drops the
        // avatar_url key, leaving a {} body.
        if (avatarUrl != null && avatarUrl.length() == 0) {
            return invalidArgumentResponse("Avatar url cannot be null or empty.");
        }
        if (!data.containsToken()) {
            return notLoggedInResponse();
        }

        try {
            Uri u = Uri.parse(serverUrl).buildUpon()
                    .appendPath("account")
                    .appendPath("me")
                    .build();
            String jsonParams;
            try {
                JSONObject params = new JSONObject();
                params.put(AVATAR_URL, avatarUrl);

                jsonParams = params.toString();
            } catch (JSONException e) {
                return new ResponseData(-13, e);
            }

            ResponseData resp;

            conn = createJSONPutConnection(u.toString());
            setSessionToken(conn, data);
            out = conn.getOutputStream();
            out.write(jsonParams.getBytes("UTF-8"));
            out.close();
            conn.connect();
            int rc = conn.getResponseCode();
            switch (rc) {
                case HttpURLConnection.HTTP_OK:
                    in = conn.getInputStream();
                    resp = handleUpdateUserAvatarOK(readInputStream(in));
                    break;

                default:
                    resp = handleErrorResponse("updateUserAvatar", rc, conn);
                    break;
            }
            return resp;
        } catch (Exception e) {
            return handleException(e);
        } finally {
            close();
        }
    }

    /**
     * Posts a list of mobile numbers to account/friends with the session token and reports a bare
     * 200 on success, because handleDiscoverFriendsOk does not read the reply.
     */
    public ResponseData discoverFriends(OAuthData data, List<String> msisdns) {
        if (data == null) {
            return invalidArgumentResponse("data cannot be null.");
        }
        if (msisdns == null || msisdns.isEmpty()) {
            return invalidArgumentResponse("Msisdns cannot not be null or empty");
        }

        try {
            Uri u = Uri.parse(serverUrl).buildUpon()
                    .appendPath("account")
                    .appendPath("friends")
                    .build();
            String jsonParams;
            try {
                JSONObject params = new JSONObject();
                // TextUtils.join joins each element's text with commas, so the list 111, 222 is
                // sent as the single string 111,222 under the msisdn key.
                params.put(MSISDN, TextUtils.join(",", msisdns));
                jsonParams = params.toString();
            } catch (JSONException e) {
                return new ResponseData(-13, e);
            }

            ResponseData resp;

            conn = createJSONPostConnection(u.toString());
            setSessionToken(conn, data);
            out = conn.getOutputStream();
            out.write(jsonParams.getBytes("UTF-8"));
            out.close();
            conn.connect();
            int rc = conn.getResponseCode();
            switch (rc) {
                case HttpURLConnection.HTTP_OK:
                    in = conn.getInputStream();
                    resp = handleDiscoverFriendsOk(readInputStream(in));
                    break;

                default:
                    resp = handleErrorResponse("DiscoverFriends", rc, conn);
                    break;
            }
            return resp;
        } catch (Exception e) {
            return handleException(e);
        } finally {
            close();
        }
    }

    /**
     * Reads access_token through getStringNotNull and copies it into the response under the same
     * name.
     */
    private ResponseData handleLoginOk(String data) throws JSONException {
        JSONObject o = new JSONObject(data);
        String accessToken = getStringNotNull(ACCESS_TOKEN, o);
        ResponseData resp = new ResponseData(HttpURLConnection.HTTP_OK);
        resp.put("access_token", accessToken);
        return resp;
    }

    /**
     * Copies the boolean exists flag from the reply into the response; getBoolean does the lookup.
     */
    private ResponseData handleUserExistsOk(String data) throws JSONException {
        JSONObject o = new JSONObject(data);
        boolean exists = getBoolean("exists", o);
        ResponseData resp = new ResponseData(HttpURLConnection.HTTP_OK);
        resp.put("exists", exists);
        return resp;
    }

    /**
     * A 200 logout reply counts as success only when its status field equals ok exactly; any other
     * value, null included since the equals test fails on it, becomes -12 with the value in the
     * message.
     */
    private ResponseData handleLogoutOk(String data) throws JSONException {
        JSONObject o = new JSONObject(data);
        String status;
        status = getString("status", o);
        ResponseData resp;
        if ("ok".equals(status)) {
            resp = new ResponseData(HttpURLConnection.HTTP_OK);
        } else {
            resp = new ResponseData(-12, "Incorrect logout status: " + status);
        }
        return resp;
    }

    /**
     * The body is ignored; reaching this handler with status 200 is itself the success result.
     */
    private ResponseData handleDeleteUserOk(String data) throws JSONException {
        return new ResponseData(HttpURLConnection.HTTP_OK);
    }

    private ResponseData handleConfirmationMethodOk(String data) throws JSONException {
        // Uses JSONObject.getString directly, which throws JSONException if confirmation_via is
        // absent; the value is copied under the same key.
        String confirmationVia = (new JSONObject(data)).getString(CONFIRM_VIA);
        ResponseData resp = new ResponseData(HttpURLConnection.HTTP_OK);
        resp.put("confirmation_via", confirmationVia);
        return resp;
    }

    /**
     * Wraps the parsed ConfirmData in a 200 response under confirmdata.
     */
    private ResponseData handleSignUpRequestCodeOk(String data) throws JSONException {
        JSONObject o = new JSONObject(data);

        ConfirmData cd = parseConfirmData(o);
        ResponseData resp = new ResponseData(HttpURLConnection.HTTP_OK);
        resp.put("confirmdata", cd);

        return resp;
    }

    /**
     * Builds a ConfirmData from a signup or reset reply. The msisdn, status, confirmation_via and
     * confirmation_type strings are read through getStringNotNull, and each of the last three must
     * map to a ConfirmData enum or a JSONException naming the key and value is thrown, so an
     * unknown status fails the whole call.
     */
    private ConfirmData parseConfirmData(JSONObject obj) throws JSONException {
        String msisdn = getStringNotNull(CONFIRM_MSISDN, obj);
        String status = getStringNotNull(CONFIRM_STATUS, obj);
        String via = getStringNotNull(CONFIRM_VIA, obj);
        String type = getStringNotNull(CONFIRM_TYPE, obj);
        // optInt coerces numbers and numeric strings, so 2 or "2" gives 2, while a missing key or
        // a non-numeric value such as x gives 0.
        int retryCount = obj.optInt(CONFIRM_RETRYCOUNT, 0);
        String accessToken = null;

        ConfirmData.ConfirmType ct = ConfirmData.getConfirmType(type);
        if (ct == null) {
            throw new JSONException("Invalid value for: " + CONFIRM_TYPE + ", " + type);
        }
        ConfirmData.ConfirmStatus cs = ConfirmData.getConfirmStatus(status);
        if (cs == null) {
            throw new JSONException("Invalid value for: " + CONFIRM_STATUS + "," + status);
        }
        ConfirmData.ConfirmVia cv = ConfirmData.getConfirmVia(via);
        if (cv == null) {
            throw new JSONException("Invalid value for: " + CONFIRM_VIA + ", " + via);
        }

        // The authorization object is optional; when containsKeyValue reports it, its access_token
        // is required, and otherwise the ConfirmData gets a null token.
        if (containsKeyValue(obj, AUTHORIZATION)) {
            JSONObject auth = obj.getJSONObject(AUTHORIZATION);
            accessToken = getStringNotNull(ACCESS_TOKEN, auth);
        }

        return new ConfirmData(msisdn, ct, cv, cs, retryCount, accessToken);
    }

    private ResponseData handleConfirmCodeOk(String data) throws JSONException {
        ResponseData resp = new ResponseData(HttpURLConnection.HTTP_OK);

        JSONObject o = new JSONObject(data);
        // Reads access_token with getString and stores it under the same key.
        String token = getString(ACCESS_TOKEN, o);
        resp.put("access_token", token);

        return resp;
    }

    private ResponseData handleResetPasswordRequestOk(String data) throws JSONException {
        JSONObject o = new JSONObject(data);
        // Shares parseConfirmData with signup, so reset replies must carry the same four fields
        // and valid enum values.
        ConfirmData cd = parseConfirmData(o);

        ResponseData resp = new ResponseData(HttpURLConnection.HTTP_OK);
        resp.put("confirmdata", cd);

        return resp;
    }

    /**
     * changePassword, updateUser, getUser and updateUserAvatar each end in a handler like this
     * one, storing parseUser's result under user.
     */
    private ResponseData handleChangePasswordOk(String data) throws JSONException {
        ResponseData resp = new ResponseData(HttpURLConnection.HTTP_OK);
        JSONObject o = new JSONObject(data);
        User user = parseUser(o);
        resp.put("user", user);
        return resp;
    }

    private ResponseData handleUpdateUserOK(String data) throws JSONException {
        ResponseData resp = new ResponseData(HttpURLConnection.HTTP_OK);
        JSONObject o = new JSONObject(data);
        User u = parseUser(o);
        resp.put("user", u);
        return resp;
    }

    private ResponseData handleGetUserOk(String data) throws JSONException {
        ResponseData resp = new ResponseData(HttpURLConnection.HTTP_OK);
        JSONObject o = new JSONObject(data);
        User user = parseUser(o);
        resp.put("user", user);
        return resp;
    }

    private ResponseData handleUpdateUserAvatarOK(String data) throws JSONException {
        ResponseData resp = new ResponseData(HttpURLConnection.HTTP_OK);
        JSONObject o = new JSONObject(data);
        User user = parseUser(o);
        resp.put("user", user);
        return resp;
    }

    /**
     * Returns a bare 200; the reply body is not read.
     */
    private ResponseData handleDiscoverFriendsOk(String data) throws JSONException {
        return new ResponseData(HttpURLConnection.HTTP_OK);
    }

    /**
     * Fills a new User from the flat keys id, msisdn, firstname, lastname and avatar_url via
     * getString; these key names match what updateUser and updateUserAvatar send.
     */
    private User parseUser(JSONObject obj) throws JSONException {
        User user = new User();
        user.id = getString(ID, obj);
        user.mobileNumber = getString(MSISDN, obj);
        user.firstName = getString(FIRSTNAME, obj);
        user.lastName = getString(LASTNAME, obj);
        user.avatarUrl = getString(AVATAR_URL, obj);

        return user;
    }
}
