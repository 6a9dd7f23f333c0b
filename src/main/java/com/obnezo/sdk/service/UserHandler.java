/*
 * Runs the account side of the SDK: login, signup and password reset with verification codes,
 * logout, account deletion, profile edits and avatar upload, plus internal token and user refresh
 * events. Messages come in through handleRequestMessage. App requests carry an AppRequest parcel
 * and their parameters in the message bundle, and each handler checks its input, login state and
 * network, calls UserConnection or SystemConnection, then answers through notifyListener or
 * handleFailed. State is shared through the in-memory OAuthData, whose token follows the
 * oauthsessiontoken preference, the encrypted password and external auth token in
 * SharedPreferences, and the user record in StorageHandler. Every successful login ends in
 * setLoggedInUser.
 */
package com.obnezo.sdk.service;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.obnezo.sdk.app.AppManager;
import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.data.ConfirmData;
import com.obnezo.sdk.data.User;
import com.obnezo.sdk.server.OAuthData;
import com.obnezo.sdk.server.ResponseData;
import com.obnezo.sdk.server.SystemConnection;
import com.obnezo.sdk.server.UserConnection;
import com.obnezo.sdk.storage.StorageHandler;
import com.obnezo.sdk.util.EncryptionHandler;
import com.obnezo.sdk.util.MsisdnUtils;
import com.obnezo.sdk.util.ValueUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.NoSuchPaddingException;

/**
 * A ServiceHandler subclass. Requests and the delayed retries posted with sendEmptyMessageDelayed
 * all come back through handleRequestMessage, and the server calls here are made inline while a
 * message is handled.
 */
final class UserHandler extends ServiceHandler {
	
	/**
	 * Holds the consumer key and the current session token. setOauthToken is the path that changes
	 * this token, and it also persists the token under oauthsessiontoken.
	 */
	private OAuthData oAuthData;
	/**
	 * Stays null if the EncryptionHandler constructor throws. The password and external-token
	 * helpers then write and read their values unchanged.
	 */
	private EncryptionHandler encryptionHandler;
	private UserConnection userConnection;
	private SystemConnection sysConnection;
	
	/**
	 * Builds both connections against the same base url. It then restores the session token saved
	 * in preferences and keys the encryption handler with the consumer key read from the
	 * application metadata.
	 */
	UserHandler(AppService service, Looper looper, String url) {
		super(service, looper, "idtm_UserHandler");

		SharedPreferences settings = service.getSharedPreferences();
		
		userConnection = new UserConnection(url);
		sysConnection = new SystemConnection(url);
		
		oAuthData = new OAuthData(AppManager.getApplicationMetaData(service, AppService.IDTM_CONSUMER_KEY), 
				settings.getString("oauthsessiontoken", null));
	
		createEncryptionHandler(oAuthData.consumerKey);
		
		StorageHandler storageHandler = StorageHandler.getInstance(service);
		User user = storageHandler.getUser();
		
		// A saved token with no stored user record is not kept. Token, password and external token
		// are cleared, so isLoggedIn starts false and the refresh paths have nothing to log in
		// with.
		if(oAuthData.containsToken() && user == null) {
			setOauthToken(null);
			storePassword(null);
			storeExternalAuthToken(null);
		}
	}
	
	@Override
	void handleRequestMessage(Message msg) {
		// App requests go to handleAppRequest and the other three codes are internal events.
		// Unknown codes are only logged, so no listener hears about them.
		switch(msg.what) {
		case AppService.MESSAGE_APPREQUEST:
			handleAppRequest(msg);
			break;
		case AppService.MESSAGE_REFRESH_TOKEN:
			handleRefreshToken();
			break;
		case AppService.MESSAGE_REFRESH_USER:
			handleRefreshUser();
			break;
		case AppService.MESSAGE_PROFILE_DELETED:
			handleProfileDeleted();
			break;
		default:
			Log.w(tag, "Unknown message received: " + msg.what);
		}
	}

	/**
	 * On any of the caught exceptions, encryptionHandler keeps its default null and the code falls
	 * back to unchanged stored values.
	 */
	private void createEncryptionHandler(String consumerKey) {
		try {
			encryptionHandler = new EncryptionHandler(consumerKey);
		} catch (InvalidAlgorithmParameterException e) {
			Log.w(tag, e);
		} catch (NoSuchAlgorithmException e) {
			Log.w(tag, e);
		} catch (InvalidKeySpecException e) {
			Log.w(tag, e);
		} catch (NoSuchProviderException e) {
			Log.w(tag, e);
		} catch (InvalidKeyException e) {
			Log.w(tag, e);
		} catch (NoSuchPaddingException e) {

		}
	}
	
	/**
	 * A message without an apprequest parcel is dropped with no listener callback. The same bundle
	 * carries each request's parameters, and handlers write their results back into msg.getData()
	 * before notifying.
	 */
	private void handleAppRequest(Message msg){
		Bundle data = msg.getData();
		AppRequest request = data.getParcelable("apprequest");
		if(request == null) {
			return;
		}

		switch(request.requestType) {
		case AppRequest.REQ_LOGIN:
			handleLogin(request, data, msg);
			break;
		case AppRequest.REQ_SIGNUP_REQUEST_CODE:
			handleSignupRequestCode(request, data, msg);
			break;
		case AppRequest.REQ_SIGNUP_VERIFY_CODE:
			handleSignupVerifyCode(request, data, msg);
			break;
		case AppRequest.REQ_LOGOUT:
			handleLogout(request, msg);
			break;
		case AppRequest.REQ_DELETE_USER:
			handleDeleteUser(request, msg);
			break;
		case AppRequest.REQ_RESET_PASSWORD_REQUEST:
			handleResetPasswordRequest(request, data, msg);
			break;
		case AppRequest.REQ_RESET_PASSWORD_VERIFY_CODE:
			handleResetPasswordVerifyCode(request, data, msg);
			break;
		case AppRequest.REQ_CHANGE_PASSWORD:
			handleChangePassword(request, data, msg);
			break;
		case AppRequest.REQ_UPDATE_USER_DETAILS:
			handleUpdateUserDetails(request, data, msg);
			break;
		case AppRequest.REQ_UPDATE_USER_AVATAR:
			handleUpdateUserAvatar(request, data, msg);
			break;
		case AppRequest.REQ_USER_EXISTS:
			handleUserExists(request, data, msg);
			break;
		default:
			// An unsupported request type fails with code -16, and the message text includes the
			// type.
			handleFailed(request, -16, "Request is not supported: " + request.requestType, msg);
			break;
		}
	}
	
	/**
	 * True exactly when OAuthData holds a token. setOauthToken(null) during logout or deletion
	 * turns this false.
	 */
	boolean isLoggedIn() {
		return oAuthData.containsToken();
	}
	
	OAuthData getOAuthData() {
		return oAuthData.copy();
	}
	
	/**
	 * Logs in again with the stored mobile number and the decrypted password to get a fresh token.
	 * A missing password or user ends the session. No network, or a -11 response, reposts this
	 * same message after MESSAGE_DELAY. Any other non-OK response logs out.
	 */
	private void handleRefreshToken() {
		StorageHandler storageHandler = StorageHandler.getInstance(service);
		User user = storageHandler.getUser();
		String password = getPassword();
		String externalAuthToken = null;
		
		if(TextUtils.isEmpty(password) || user == null) {
			Log.w(tag, "handleRefreshToken: missing password or user, logout");
			logout();
			return;
		}
		
		// The service is notified before the network check, so it hears this again on every
		// delayed retry.
		service.notifyRefreshingToken();
		if(!isNetworkAvailable()) {
			sendEmptyMessageDelayed(AppService.MESSAGE_REFRESH_TOKEN, AppService.MESSAGE_DELAY);
			return;
		}
		
		ResponseData responseData = userConnection.login(getOAuthData(), user.mobileNumber, password, externalAuthToken);
		switch(responseData.type) {
		case HttpURLConnection.HTTP_OK:
			handleRefreshTokenOk(storageHandler, responseData);
			break;
		case -11:
			sendEmptyMessageDelayed(AppService.MESSAGE_REFRESH_TOKEN, AppService.MESSAGE_DELAY);
			break;
		default:
			Log.w(tag, "handleRefreshToken: Error refreshing, logout: " + responseData.toString());
			logout();
		}
	}
	
	/**
	 * Fetches the current user and stores it, keeping the session whatever the outcome. When
	 * offline or on -11 it retries later. Other errors notify the service only when checkAuthError
	 * accepts the response.
	 */
	private void handleRefreshUser() {
		if(!isLoggedIn())
			return;
		
		if(!isNetworkAvailable()) {
			sendEmptyMessageDelayed(AppService.MESSAGE_REFRESH_USER, AppService.MESSAGE_DELAY);
			return;
		}

		StorageHandler storageHandler = StorageHandler.getInstance(service);

		ResponseData responseData = userConnection.getUser(getOAuthData());
		switch(responseData.type) {
		case HttpURLConnection.HTTP_OK:
			handleRefreshUserOk(storageHandler, responseData);
			break;
		case -11:
			sendEmptyMessageDelayed(AppService.MESSAGE_REFRESH_USER, AppService.MESSAGE_DELAY);
			break;
		default:
			if(checkAuthError(responseData)) {
				service.notifyAuthError();
			}
		}
	}
	
	/**
	 * Runs the same local teardown as a successful delete-user request, but with no server call
	 * and no listener callback. It does nothing when already logged out.
	 */
	private void handleProfileDeleted() {
		if(!isLoggedIn())
			return;
		
		StorageHandler storageHandler = StorageHandler.getInstance(service);
		
		storageHandler.deleteUser();
		setOauthToken(null);
		storePassword(null);
		storeExternalAuthToken(null);
		resetSettings();
		service.handleLoggedOut();
	}
	
	/**
	 * Tries the new token with getUser before saving anything, and only then persists it through
	 * setOauthToken. On success the user is replaced, wiping local data if a different id came
	 * back, and the service hears it is logged in. A -11 response retries, and any other failure
	 * logs out.
	 */
	private void handleRefreshTokenOk(StorageHandler storageHandler, ResponseData responseData) {
		String token = responseData.getString("access_token");
		
		OAuthData oAuthData = getOAuthData();
		oAuthData.setToken(token);
		
		ResponseData userResponse = userConnection.getUser(oAuthData);
		switch(userResponse.type) {
		case HttpURLConnection.HTTP_OK:
			User newUser = (User) userResponse.getObject("user");
			removePreviousUser(storageHandler, newUser);
			storeUser(storageHandler, newUser);
			setOauthToken(token);

			// Drops refresh messages still queued from earlier retry paths, so one success ends
			// the retry loop.
			removeMessages(AppService.MESSAGE_REFRESH_TOKEN);
			service.handleLoggedIn();
			break;
		case -11:
			sendEmptyMessageDelayed(AppService.MESSAGE_REFRESH_TOKEN, AppService.MESSAGE_DELAY);
			break;
		default:
			logout();
		}
	}
	
	private void handleRefreshUserOk(StorageHandler storageHandler, ResponseData responseData) {
		User newUser = (User) responseData.getObject("user");
		storeUser(storageHandler, newUser);
	}

	/**
	 * The exists flag goes back as result_userexists. Failures here, as in login and both signup
	 * steps, pass false as the last handleFailed argument. The other request handlers use the
	 * four-argument form.
	 */
	private void handleUserExists(AppRequest request, Bundle data, Message msg) {
		String mobileNumber = data.getString("mobilenumber");
		if(!MsisdnUtils.validateE164(mobileNumber)) {
			handleFailed(request, -15, 
					"Phonenumber must be in the E164 format: " + mobileNumber, msg);
			return;
		}

		if(!checkNetworkConnection(request, msg)) {
			return;
		}
		
		ResponseData responseData = userConnection.userExists(getOAuthData(), mobileNumber);
		switch(responseData.type) {
		case HttpURLConnection.HTTP_OK:
			handleUserExistsOk(request, responseData, msg);
			break;
		default:
			//
			// fail immediately on all other errors
			//
			handleFailed(request, responseData.type, responseData, msg, false);
		}
	}

	/**
	 * Password and external auth token are optional bundle values and are passed on as given. On
	 * success setLoggedInUser stores them for later token refreshes.
	 */
	private void handleLogin(AppRequest request, Bundle data, Message msg) {
		String mobileNumber = data.getString("mobilenumber");
		String password = data.getString("password");
		String externalAuthToken = data.getString("externalauthtoken");
		
		if(!MsisdnUtils.validateE164(mobileNumber)) {
			handleFailed(request, -15, 
					"Phonenumber must be in the E164 format: " + mobileNumber, msg);
			return;
		}

		if(!checkNetworkConnection(request, msg)) {
			return;
		}
		
		ResponseData responseData = userConnection.login(getOAuthData(), mobileNumber, password, externalAuthToken);
		switch(responseData.type) {
		case HttpURLConnection.HTTP_OK:
			handleLoginOk(request, password, externalAuthToken, responseData, msg);
			break;
		default:
			//
			// fail immediately on all other errors
			//
			handleFailed(request, responseData.type, responseData, msg, false);
		}
	}

	/**
	 * If no password is given, a random string from getRandomString(16) is sent with the signup.
	 * On OK it is stored, so handleRefreshToken can log in later even though the caller never
	 * chose a password.
	 */
	private void handleSignupRequestCode(AppRequest request, Bundle data, Message msg) {
		String mobileNumber = data.getString("mobilenumber");
		String password = data.getString("password");
		String externalAuthToken = data.getString("externalauthtoken");

		// must create a userPassword if not passed in
		if(TextUtils.isEmpty(password))
			password = ValueUtils.getRandomString(16);

		if(!MsisdnUtils.validateE164(mobileNumber)) {
			handleFailed(request, -15, 
					"Phonenumber must be in the E164 format: " + mobileNumber, msg);
			return;
		}

		if(!checkNetworkConnection(request, msg)) {
			return;
		}
		
		ResponseData responseData = userConnection.signupRequestCode(getOAuthData(), mobileNumber, password, externalAuthToken);
		switch(responseData.type) {
		case HttpURLConnection.HTTP_OK:
			handleSignupRequestCodeOK(request, responseData, msg, password, externalAuthToken);
			break;
		default:
			//
			// fail immediately on all other errors
			//
			handleFailed(request, responseData.type, responseData, msg, false);
		}
	}
	
	/**
	 * Confirms the code with a null password. The password and external token used afterwards are
	 * the ones stored by handleSignupRequestCodeOK. If that step did not run here, the stored
	 * password is null and the next handleRefreshToken logs out.
	 */
	private void handleSignupVerifyCode(AppRequest request, Bundle data, Message msg) {
		String mobileNumber = data.getString("mobilenumber");
		String verificationCode = data.getString("verificationcode");

		if(!MsisdnUtils.validateE164(mobileNumber)) {
			handleFailed(request, -15, 
					"Phonenumber must be in the E164 format: " + mobileNumber, msg);
			return;
		}

		if(!checkNetworkConnection(request, msg)) {
			return;
		}
		
		ResponseData responseData = userConnection.confirmCode(getOAuthData(), mobileNumber, null, verificationCode);
		switch(responseData.type) {
		case HttpURLConnection.HTTP_OK:
			handleSignupVerifyCodeOK(request, responseData, msg);
			break;
		default:
			//
			// fail immediately on all other errors
			//
			handleFailed(request, responseData.type, responseData, msg, false);
		}
	}
	
	private void handleSignupRequestCodeOK(AppRequest request, ResponseData responseData, 
			Message msg, String password, String externalAuthToken) {
		
		// Credentials are stored before the status check so that the verify step can read them
		// back.
		storePassword(password);
		storeExternalAuthToken(externalAuthToken);
		
		ConfirmData confirmData = (ConfirmData)responseData.getObject("confirmdata");
		// A number the server already reports as CONFIRMED comes with an access token, so login
		// proceeds at once. Otherwise the listener finishes with only the confirm data, and login
		// continues through REQ_SIGNUP_VERIFY_CODE.
		if(confirmData.confirmStatus == ConfirmData.ConfirmStatus.CONFIRMED) {
			msg.getData().putParcelable("result_confirmdata", confirmData);
			
			setLoggedInUser(request, password, externalAuthToken, responseData, msg, confirmData.accessToken);
			
			// code already verified, prepare for login
		} else {
			msg.getData().putParcelable("result_confirmdata", confirmData);
			
			notifyListener(AppRequest.STATUS_FINISHED, request, msg);
		}
	}
	
	private void handleSignupVerifyCodeOK(AppRequest request, ResponseData responseData, Message msg) {
		String token = responseData.getString("access_token");

		String password = getPassword();
		String externalAuthToken = getExternalAuthToken();
		
		setLoggedInUser(request, password, externalAuthToken, responseData, msg, token);
	}
	
	/**
	 * Compares user ids. With no stored user or a different id, local user data and settings are
	 * wiped, while the same id keeps them. For example, stored id A with new id B triggers
	 * deleteUser and resetSettings, but A with A does nothing.
	 */
	private void removePreviousUser(StorageHandler storageHandler, User newUser) {
		User prevUser = storageHandler.getUser();
		
		//
		// delete prev. user if different then the new user
		//
		if(prevUser == null || 
			!prevUser.id.equals(newUser.id)) {
			storageHandler.deleteUser();
			resetSettings();
		}
	}
	
	private void handleUserExistsOk(AppRequest request, ResponseData responseData, Message msg) {
		boolean userExists = responseData.getBoolean("exists");

		msg.getData().putBoolean("result_userexists", userExists);
		
		notifyListener(AppRequest.STATUS_FINISHED, request, msg);
	}
	
	private void handleResetPasswordRequestOk(AppRequest request, ResponseData responseData, Message msg) {
		ConfirmData confirmData = (ConfirmData)responseData.getObject("confirmdata");
		msg.getData().putParcelable("result_confirmdata", confirmData);
		notifyListener(AppRequest.STATUS_FINISHED, request, msg);
	}
	
	private void handleLoginOk(AppRequest request, String password, String externalAuthToken, ResponseData responseData, Message msg) {
		String token = responseData.getString("access_token");
		
		setLoggedInUser(request, password, externalAuthToken, responseData, msg, token);
	}
	
	/**
	 * The shared commit point for password login, signup (confirmed or verified) and password
	 * reset. The token is first checked with getUser, and only then are user, token, password and
	 * external token persisted before the listener and the service are told. If getUser fails,
	 * nothing is persisted here and the request fails with that response.
	 */
	private void setLoggedInUser(AppRequest request, String password, String externalAuthToken, 
			ResponseData responseData, Message msg, String token) {
		
		OAuthData oAuthData = getOAuthData();
		oAuthData.setToken(token);

		ResponseData userResponse = userConnection.getUser(oAuthData);
		switch(userResponse.type) {
		case HttpURLConnection.HTTP_OK:
			User newUser = (User) userResponse.getObject("user");
			StorageHandler storageHandler = StorageHandler.getInstance(service);			

			//
			// remove the previous user data if it belongs to another user
			//
			removePreviousUser(storageHandler, newUser); 

			storeUser(storageHandler, newUser);
			setOauthToken(token);
			storePassword(password);
			storeExternalAuthToken(externalAuthToken);

			// result_user is placed in the bundle before notifyListener, so the callback can read
			// it.
			msg.getData().putParcelable("result_user", newUser);
			notifyListener(AppRequest.STATUS_FINISHED, request, msg);
			service.handleLoggedIn();
			break;
		default:
			handleFailed(request, userResponse.type, userResponse, msg);
		}
	}
	
	/**
	 * Only a logged-in user reaches the server logout. Otherwise handleNotLoggedIn answers the
	 * request.
	 */
	private void handleLogout(AppRequest request, Message msg) {
		if(!isLoggedIn()) {
			handleNotLoggedIn(request, msg);
			
		} else {
			logout();
			notifyListener(AppRequest.STATUS_FINISHED, request, msg);
		}
	}
	
	/**
	 * Clears token, password and external token, but keeps the StorageHandler user record and the
	 * settings. A later login with the same user id keeps that local data, because
	 * removePreviousUser only wipes it for a different id.
	 */
	private void logout() {
		OAuthData oAuthData = getOAuthData();

		setOauthToken(null);
		storePassword(null);
		storeExternalAuthToken(null);
		
		//
		// the server response is not checked
		//
		userConnection.logout(oAuthData, null);
		
		service.handleLoggedOut();
	}
	
	/**
	 * The local teardown runs only after the server confirms deletion. It clears the user record,
	 * token, password, external token and settings, then tells the service of the logout, and the
	 * listener is notified last.
	 */
	private void handleDeleteUser(AppRequest request, Message msg) {
		if(!isLoggedIn()) {
			handleNotLoggedIn(request, msg);
			
		} else if(checkNetworkConnection(request, msg)) {
			ResponseData responseData = userConnection.deleteUser(getOAuthData());
			switch(responseData.type) {
			case HttpURLConnection.HTTP_OK:
				StorageHandler storageHandler = StorageHandler.getInstance(service);
				storageHandler.deleteUser();
				setOauthToken(null);
				storePassword(null);
				storeExternalAuthToken(null);
				resetSettings();
				service.handleLoggedOut();
				
				notifyListener(AppRequest.STATUS_FINISHED, request, msg);
				break;

			default:
				handleFailed(request, responseData.type, responseData, msg);
			}
		}		
	}
	
	/**
	 * Needs no session token, because resetPasswordRequest takes only the number and the new
	 * password. The confirm data goes back as result_confirmdata.
	 */
	private void handleResetPasswordRequest(AppRequest request, Bundle data, Message msg) {
		String mobileNumber = data.getString("mobilenumber");
		String newPassword = data.getString("password");

		if(!MsisdnUtils.validateE164(mobileNumber)) {
			handleFailed(request, -15, 
					"Phonenumber must be in the E164 format: " + mobileNumber, msg);
			return;
		}

		if(!checkNetworkConnection(request, msg)) {
			return;
		}
		
		ResponseData responseData = userConnection.resetPasswordRequest(mobileNumber, newPassword);
		switch(responseData.type) {
		case HttpURLConnection.HTTP_OK:
			handleResetPasswordRequestOk(request, responseData, msg);
			break;
		default:
			//
			// fail immediately on all other errors
			//
			handleFailed(request, responseData.type, responseData, msg);
		}
	}
	
	/**
	 * Confirming the code together with the new password logs the user in. The returned access
	 * token and the new password go to setLoggedInUser, and the external token is read back from
	 * storage.
	 */
	private void handleResetPasswordVerifyCode(AppRequest request, Bundle data, Message msg) {
		String mobileNumber = data.getString("mobilenumber");
		String verificationCode = data.getString("verificationcode");
		String newPassword = data.getString("password");
		
		if(!MsisdnUtils.validateE164(mobileNumber)) {
			handleFailed(request, -15, 
					"Phonenumber must be in the E164 format: " + mobileNumber, msg);
			return;
		}

		if(!checkNetworkConnection(request, msg)) {
			return;
		}
		
		ResponseData responseData = userConnection.confirmCode(getOAuthData(), mobileNumber, newPassword, verificationCode);
		switch(responseData.type) {
		case HttpURLConnection.HTTP_OK:
			handleResetPasswordVerifyCodeOK(request, newPassword, responseData, msg);
			break;
		default:
			//
			// fail immediately on all other errors
			//
			handleFailed(request, responseData.type, responseData, msg);
		}
	}
	
	/**
	 * The new password is stored locally only after the server accepts it, so a failure leaves
	 * token refresh using the old one.
	 */
	private void handleChangePassword(AppRequest request, Bundle data, Message msg) {
		if(!isLoggedIn()) {
			handleNotLoggedIn(request, msg);
			return;
		}
		
		if(!checkNetworkConnection(request, msg)) {
			return;
		}
		
		String newPassword = data.getString("password");
		ResponseData responseData = userConnection.changePassword(getOAuthData(), newPassword);
		switch(responseData.type) {
		case HttpURLConnection.HTTP_OK:
			handleChangePasswordOk(request, newPassword, responseData, msg);
			break;
		default:
			handleFailed(request, responseData.type, responseData, msg);
		}
	}
	
	/**
	 * The names are written into the stored user before the network check. The local record
	 * therefore changes even when offline or when the server rejects the update. On OK, the user
	 * returned by the server replaces it.
	 */
	private void handleUpdateUserDetails(AppRequest request, Bundle data, Message msg) {
		if(!isLoggedIn()) {
			handleNotLoggedIn(request, msg);
			return;
		}
		
		String firstName = data.getString("firstname");
		String lastName = data.getString("lastname");

		//
		// update the local user
		//
		StorageHandler storageHandler = StorageHandler.getInstance(service);
		User user = storageHandler.getUser();
		user.firstName = firstName;
		user.lastName = lastName;
		storeUser(storageHandler, user);
		
		if(!checkNetworkConnection(request, msg)) {
			return;
		}

		ResponseData responseData = userConnection.updateUser(getOAuthData(), firstName, lastName);
		switch(responseData.type) {
		case HttpURLConnection.HTTP_OK:
			handleUpdateUserDetailsOK(request, responseData, msg);
			break;
		default:
			handleFailed(request, responseData.type, responseData, msg);
		}
	}
	
	/**
	 * Loads and scales the image, asks the system connection for an upload slot, uploads the
	 * bytes, then attaches the resulting object URL to the user. The local avatarUrl is set to the
	 * source uri first, and the server's user replaces it only if every step succeeds.
	 */
	private void handleUpdateUserAvatar(AppRequest request, Bundle data, Message msg) {
		if(!isLoggedIn()) {
			handleNotLoggedIn(request, msg);
			return;
		}
		
		ResponseData responseData;
		String uri = data.getString("useravatar");
		String mimeType = data.getString("mimetype");

		MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
		byte[] imageData = null;
		Throwable error = null;
		
		//
		// update the local user
		//
		StorageHandler storageHandler = StorageHandler.getInstance(service);
		User user = storageHandler.getUser();
		user.avatarUrl = uri;
		storeUser(storageHandler, user);

		// After a successful load, the bundle's mime type is replaced by
		// AppService.IMAGE_MIMETYPE, so the extension and upload type come from that constant. A
		// load error fails the request with -13 and the Throwable, before any network check.
		try {
			imageData = loadImageData(uri, AppService.IMAGE_MAX_WIDTH);
			mimeType = AppService.IMAGE_MIMETYPE;
			
		} catch (OutOfMemoryError err) {
			error = err;
			
		} catch (SecurityException err) {
			error = err;
			
		} catch (IOException err) {
			error = err;
		}
		
		if(error != null) {
			handleFailed(request, -13, error, msg);
			
		} else if(checkNetworkConnection(request, msg)) {

			// The file extension for the upload slot comes from Android's MimeTypeMap lookup of
			// the mime type.
			responseData = sysConnection.uploadUrl(getOAuthData(), mimeTypeMap.getExtensionFromMimeType(mimeType), mimeType);
			switch(responseData.type) {
			case HttpURLConnection.HTTP_OK:
				// The image bytes are sent to upload_url. object_url is what
				// handleUploadUserAvatarOK later registers on the user.
				String uploadUrl = responseData.getString("upload_url");
				String objectUrl = responseData.getString("object_url");

				responseData = sysConnection.uploadFile(getOAuthData(), uploadUrl, mimeType, imageData);
				switch(responseData.type) {
				case HttpURLConnection.HTTP_OK:
					handleUploadUserAvatarOK(request, msg, objectUrl);
					break;
				default:
					handleFailed(request, responseData.type, responseData, msg);
				}
				break;
			default:
				handleFailed(request, responseData.type, responseData, msg);
			}
		}	
	}
	
	private void handleResetPasswordVerifyCodeOK(AppRequest request, String password, ResponseData responseData, Message msg) {
		String token = responseData.getString("access_token");
		String externalAuthToken = getExternalAuthToken();
		
		setLoggedInUser(request, password, externalAuthToken, responseData, msg, token);
	}
	
	/**
	 * Stores the server's user and the new password together, so later refresh logins use the
	 * changed password.
	 */
	private void handleChangePasswordOk(AppRequest request, String password, ResponseData responseData, Message msg) {
		User newUser = (User)responseData.getObject("user");
		StorageHandler storageHandler = StorageHandler.getInstance(service);
		
		storeUser(storageHandler, newUser);
		storePassword(password);

		notifyListener(AppRequest.STATUS_FINISHED, request, msg);
	}
	
	private void handleUpdateUserDetailsOK(AppRequest request, ResponseData responseData, Message msg) {
		User user = (User)responseData.getObject("user");
		StorageHandler storageHandler = StorageHandler.getInstance(service);
		
		storeUser(storageHandler, user);

		notifyListener(AppRequest.STATUS_FINISHED, request, msg);
	}
	
	/**
	 * This is the last avatar step. Only when it succeeds does the server's user, with the new
	 * avatar, replace the local record.
	 */
	private void handleUploadUserAvatarOK(AppRequest request, Message msg, String objectUrl) {
		ResponseData responseData = userConnection.updateUserAvatar(getOAuthData(), objectUrl);
		switch(responseData.type) {
		case HttpURLConnection.HTTP_OK:
			User user = (User)responseData.getObject("user");
			StorageHandler storageHandler = StorageHandler.getInstance(service);
			
			storeUser(storageHandler, user);
			
			notifyListener(AppRequest.STATUS_FINISHED, request, msg);
			break;
		default:
			handleFailed(request, responseData.type, responseData, msg);
		}
	}
	
	/**
	 * Keeps memory and the oauthsessiontoken preference in step, and null clears both. commit()
	 * writes synchronously, so the value is saved before the next message is handled.
	 */
	private void setOauthToken(String oauthToken) {
		oAuthData.setToken(oauthToken);
		
		SharedPreferences settings = service.getSharedPreferences();
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putString("oauthsessiontoken", oauthToken);
		editor.commit();
	}
	
	/**
	 * hasusername tracks whether the stored user has a first name. resetSettings sets it back to
	 * false.
	 */
	private void storeUser(StorageHandler storageHandler, User user) {
		storageHandler.storeUser(user);
		
		SharedPreferences settings = service.getSharedPreferences();
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean("hasusername", user.hasFirstName());
		editor.commit();
	}
	
	/**
	 * Non-null passwords are written through encryptWithDESNoError when an encryption handler
	 * exists. null is written as is, which makes getPassword return null.
	 */
	private void storePassword(String password) {
		SharedPreferences settings = service.getSharedPreferences();
		SharedPreferences.Editor editor = settings.edit();
		
		String cipherPassword = password;
		if(password != null && encryptionHandler != null) {
			cipherPassword = encryptionHandler.encryptWithDESNoError(password);
		}
		
		editor.putString("password", cipherPassword);
		editor.commit();
	}
	
	private void storeExternalAuthToken(String externalAuthToken) {
		SharedPreferences settings = service.getSharedPreferences();
		SharedPreferences.Editor editor = settings.edit();
		
		String extAuthToken = externalAuthToken;
		if(externalAuthToken != null && encryptionHandler != null)
			extAuthToken = encryptionHandler.encryptWithDESNoError(externalAuthToken);
		
		editor.putString("externalauthtoken", extAuthToken);
		editor.commit();
	}
	
	/**
	 * Runs whenever local user data is dropped: a different user logging in, the profile deleted,
	 * or the account deleted. It zeroes the sync counters and refresh times and clears the push
	 * token and app id.
	 */
	private void resetSettings() {
		SharedPreferences settings = service.getSharedPreferences();
		SharedPreferences.Editor editor = settings.edit();

		editor.putInt("syncmessages", 0);
		editor.putInt("msgdeliveriesinit", 0);
		editor.putInt("conversationsinit", 0);
		editor.putLong("conversationsrefreshedtime", 0);
		editor.putLong("importrefreshedtime", 0);
		editor.putBoolean("hasusername", false);
		editor.putString("push_token", null);
		editor.putString("push_app_id", null);

		editor.commit();
	}
	
	/**
	 * The reverse of storePassword. A stored null skips decryption and is returned as null, which
	 * handleRefreshToken treats as no password.
	 */
	private String getPassword() {
		SharedPreferences settings = service.getSharedPreferences();
		String cipherPassword = settings.getString("password", null);
		
		String password = cipherPassword;
		if(password != null && encryptionHandler != null) {
			password = encryptionHandler.decryptWithDESNoError(cipherPassword);
		}
		
		return password;
	}

	/**
	 * The reverse of storeExternalAuthToken. Both the signup-verify and the reset-verify paths
	 * read the token back through here.
	 */
	private String getExternalAuthToken() {
		SharedPreferences settings = service.getSharedPreferences();
		String cipherExternalAuthToken = settings.getString("externalauthtoken", null);
		
		String externalAuthToken = cipherExternalAuthToken;
		if(externalAuthToken != null && encryptionHandler != null) {
			externalAuthToken = encryptionHandler.decryptWithDESNoError(cipherExternalAuthToken);
		}
		
		return externalAuthToken;
	}
}
