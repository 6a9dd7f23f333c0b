/*
 * Exercises UserManager's account flows against the stub server held by SdkTestHelper: signup by
 * verification code, login and logout, password reset and change, profile and avatar, account
 * deletion, token refresh, SMS code capture and a service restart. Each manager call returns an
 * AppRequest at once and its result arrives later through UserListener. Recorder files results by
 * request id, and finish and fail poll until that id appears in one of its maps. Codes the server
 * would text are read from the stub server instead.
 */
package com.obnezo.sdk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.obnezo.sdk.SdkTestHelper;
import com.obnezo.sdk.data.ConfirmData;
import com.obnezo.sdk.data.User;
import com.obnezo.sdk.server.OAuthData;
import com.obnezo.sdk.server.UserConnection;
import com.obnezo.sdk.storage.StorageHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserManagerTest {

    static final String ALICE = "+4915111111111";

    private SdkTestHelper h;
    private UserManager um;
    private final Recorder rec = new Recorder();

    /** Records what the manager hands its listener. */
    static class Recorder implements UserListener {
        /**
         * Results filed by request id; results counts both kinds of callback, so a test can prove
         * a request reported exactly once.
         */
        final HashMap<Integer, Bundle> finished = new HashMap<>();
        final HashMap<Integer, RequestError> failed = new HashMap<>();
        final List<User> stored = new ArrayList<>();
        String code;
        int results;

        @Override
        public void onUserRequestFinished(AppRequest request, Bundle values) {
            finished.put(request.id, values);
            results++;
        }

        @Override
        public void onUserRequestFailed(AppRequest request, RequestError error) {
            failed.put(request.id, error);
            results++;
        }

        @Override
        public void onUserStored(User user) {
            stored.add(user);
        }

        @Override
        public void onVerificationCodeReceived(UserManager.VerificationCode type, String code) {
            // Joined as "TYPE:code", e.g. CODE_SIGNUP and 123456 give "CODE_SIGNUP:123456", one
            // string to compare.
            this.code = type + ":" + code;
        }
    }

    @Before
    public void setUp() throws Exception {
        h = new SdkTestHelper();
        AppManager.getInstance().init(h.app);
        um = AppManager.getUserManager();
        um.addListener(rec);
    }

    @After
    public void tearDown() {
        h.close();
    }

    private Bundle finish(AppRequest req) throws InterruptedException {
        // Waits for either outcome, then fails the test with the error in the message if the
        // request failed.
        h.waitFor(() -> rec.finished.containsKey(req.id) || rec.failed.containsKey(req.id));
        assertNull("failed: " + rec.failed.get(req.id), rec.failed.get(req.id));
        return rec.finished.get(req.id);
    }

    private RequestError fail(AppRequest req) throws InterruptedException {
        h.waitFor(() -> rec.finished.containsKey(req.id) || rec.failed.containsKey(req.id));
        assertTrue(rec.failed.containsKey(req.id));
        return rec.failed.get(req.id);
    }

    /** Signs ALICE up with the code the server printed, as SignupSmsActivity does. */
    static void signUp(SdkTestHelper h, UserManager um, Recorder rec, String msisdn) throws InterruptedException {
        AppRequest req = um.signupRequestCode(msisdn, "secret", null);
        // Waits only on finished, so a failed step is not turned into an assertion here.
        h.waitFor(() -> rec.finished.containsKey(req.id));
        AppRequest verify = um.signupVerifyCode(msisdn, h.server.getMessagingServer().getVerificationCode(msisdn));
        h.waitFor(() -> rec.finished.containsKey(verify.id));
        assertTrue(um.isLoggedIn());
    }

    @Test
    public void userExistsAnswersForANewAndAnExistingNumber() throws Exception {
        assertFalse(finish(um.userExists(ALICE)).getBoolean(AppRequest.RESULT_USER_EXISTS));
        signUp(h, um, rec, ALICE);
        assertTrue(finish(um.userExists(ALICE)).getBoolean(AppRequest.RESULT_USER_EXISTS));
    }

    @Test
    public void signupWithThePrintedCodeLogsInAndStoresTheUser() throws Exception {
        AppRequest req = um.signupRequestCode(ALICE, "secret", null);
        ConfirmData cd = finish(req).getParcelable(AppRequest.RESULT_CONFIRM_DATA);
        assertEquals(ConfirmData.ConfirmStatus.PENDING, cd.confirmStatus);
        // Once its result is delivered, the request is no longer known to the manager.
        assertEquals(AppRequest.STATUS_MISSING, um.getRequestStatus(req.id));

        // a wrong code is refused and leaves the user logged out
        String code = h.server.getMessagingServer().getVerificationCode(ALICE);
        // A code sure to differ from the real one: "000000", or "111111" if the server happened to
        // pick "000000".
        RequestError error = fail(um.signupVerifyCode(ALICE, code.equals("000000") ? "111111" : "000000"));
        assertEquals(400, error.code);
        assertFalse(um.isLoggedIn());

        User user = finish(um.signupVerifyCode(ALICE, code)).getParcelable(AppRequest.RESULT_USER);
        assertEquals(ALICE, user.mobileNumber);
        assertTrue(um.isLoggedIn());
        assertEquals(ALICE, um.getUser().mobileNumber);
        assertEquals(ALICE, rec.stored.get(rec.stored.size() - 1).mobileNumber);
    }

    @Test
    public void loginAndLogout() throws Exception {
        signUp(h, um, rec, ALICE);
        finish(um.logout());
        assertFalse(um.isLoggedIn());

        // A wrong password answers 400 and leaves the user logged out.
        RequestError error = fail(um.login(ALICE, "wrong", null));
        assertEquals(400, error.code);
        assertFalse(um.isLoggedIn());

        User user = finish(um.login(ALICE, "secret", null)).getParcelable(AppRequest.RESULT_USER);
        assertEquals(ALICE, user.mobileNumber);
        assertTrue(um.isLoggedIn());
    }

    @Test
    public void passwordResetAndChangeLetTheNewPasswordLogIn() throws Exception {
        signUp(h, um, rec, ALICE);
        finish(um.logout());

        // The new password goes with the request and again with the verification, which logs the
        // user in.
        finish(um.resetPasswordRequest(ALICE, "newsecret"));
        String code = h.server.getMessagingServer().getVerificationCode(ALICE);
        finish(um.resetPasswordVerifyCode(ALICE, code, "newsecret"));
        assertTrue(um.isLoggedIn());

        finish(um.changePassword("third"));
        // A separate connection checks the server directly: type carries the HTTP status, 400 for
        // the old password and 200 for the new one.
        UserConnection uc = new UserConnection(h.server.getUrl(h.server.getMessagingServer()));
        assertEquals(400, uc.login(new OAuthData("k", null), ALICE, "newsecret", null).type);
        assertEquals(200, uc.login(new OAuthData("k", null), ALICE, "third", null).type);
    }

    @Test
    public void profileNameAndAvatarAreUploadedAndStored() throws Exception {
        signUp(h, um, rec, ALICE);
        finish(um.updateUserDetails("Alice", "Arden"));
        assertEquals("Alice", um.getUser().firstName);
        assertTrue(um.hasUserName());

        File image = new File(h.app.getCacheDir(), "avatar.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // An 8x8 PNG written to the cache dir as the avatar source.
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        finish(um.updateUserAvatar(Uri.fromFile(image), "image/png"));
        String avatarUrl = um.getUser().avatarUrl;
        assertNotNull(avatarUrl);
        // the object url serves what was uploaded
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(avatarUrl).openConnection();
        assertEquals(200, c.getResponseCode());
        // The object URL answers with image/jpeg although a PNG was uploaded.
        assertEquals("image/jpeg", c.getContentType());
    }

    @Test
    public void deleteAccountWipesTheUser() throws Exception {
        signUp(h, um, rec, ALICE);
        // After deletion the user is logged out, has no local record, and the server no longer
        // knows the number.
        finish(um.deleteUser());
        assertFalse(um.isLoggedIn());
        assertNull(um.getUser());
        assertFalse(finish(um.userExists(ALICE)).getBoolean(AppRequest.RESULT_USER_EXISTS));
    }

    @Test
    public void listenersThatRemoveThemselvesInTheirCallbackLeaveTheOthersNotified() throws Exception {
        // Two recorders remove themselves inside their own callback while the manager is
        // notifying; each must still get exactly one result, so removing during dispatch neither
        // skips the other nor fails.
        List<Recorder> leaving = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            Recorder r = new Recorder() {
                @Override
                public void onUserRequestFinished(AppRequest request, Bundle values) {
                    super.onUserRequestFinished(request, values);
                    um.removeListener(this);
                }
            };
            leaving.add(r);
            um.addListener(r);
        }
        finish(um.userExists(ALICE));
        for (Recorder r : leaving) {
            assertEquals(1, r.results);
        }
    }

    @Test
    public void anSmsWithASignupCodeReachesTheListener() throws Exception {
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // A received SMS built by SmsPdu, whose text the manager must turn into a signup code.
        sms.putExtra("pdus", new Object[]{SmsPdu.deliver("+4940123456", "Your code #s123456")});
        h.app.sendBroadcast(sms);
        h.waitFor(() -> rec.code != null);
        assertEquals("CODE_SIGNUP:123456", rec.code);
    }

    @Test
    public void aFailedRequestReportsItsErrorOnceAndASecondResultReachesNoOne() throws Exception {
        // No user was signed up, so login fails with 400.
        AppRequest req = um.login(ALICE, "secret", null);
        RequestError error = fail(req);
        assertEquals(400, error.code);
        assertEquals(1, rec.results);

        // the same request answered again (e.g. by a retried delivery) is dropped
        Bundle again = new Bundle();
        // A second answer for the same request id, after it already failed, must not reach the
        // listener.
        again.putInt("status", AppRequest.STATUS_FINISHED);
        req.receiver.send(req.id, again);
        h.waitFor(() -> true);
        assertEquals(1, rec.results);
    }

    @Test
    public void anAuthErrorRefreshesTheTokenWithTheStoredPassword() throws Exception {
        signUp(h, um, rec, ALICE);
        // the refreshes after login are done, so the next request is the first to meet the dead token
        h.waitForDataInitialized();
        h.idleAll();
        // The session token lives in the SDK's shared preferences under oauthsessiontoken.
        SharedPreferences prefs = h.app.getSharedPreferences(AppManager.getInstance().getSharedPrefName(), Context.MODE_PRIVATE);
        String token = prefs.getString("oauthsessiontoken", null);
        // the token dies on the server, as if the session was ended elsewhere
        UserConnection uc = new UserConnection(h.server.getUrl(h.server.getMessagingServer()));
        // Logging out through a separate connection ends the session on the server while the app
        // still holds the token.
        assertEquals(200, uc.logout(new OAuthData("k", token), null).type);

        // The first request meets the dead token and fails; the refresh with the stored password
        // then puts a new token in the preferences, and the retry succeeds.
        fail(um.updateUserDetails("Alice", null));
        // The default is the old token, so a missing key counts as unchanged.
        h.waitFor(() -> !token.equals(prefs.getString("oauthsessiontoken", token)));
        assertTrue(um.isLoggedIn());
        finish(um.updateUserDetails("Alice", null));
        assertEquals("Alice", um.getUser().firstName);
    }

    @Test
    public void theServiceResumesALoggedInUser() throws Exception {
        signUp(h, um, rec, ALICE);
        SharedPreferences prefs = h.app.getSharedPreferences(AppManager.getInstance().getSharedPrefName(), Context.MODE_PRIVATE);
        // Waits until msgdeliveriesinit is 1 before the next steps.
        h.waitFor(() -> prefs.getInt("msgdeliveriesinit", 0) == 1);

        // another user starts a conversation while the app is not running
        UserConnection uc = new UserConnection(h.server.getUrl(h.server.getMessagingServer()));
        OAuthData bob = new OAuthData("k", null);
        uc.signupRequestCode(bob, "+4915122222222", "secret", null);
        bob.setToken(uc.confirmCode(bob, "+4915122222222", null,
                h.server.getMessagingServer().getVerificationCode("+4915122222222")).getString("access_token"));
        ArrayList<com.obnezo.sdk.data.Contact> members = new ArrayList<>();
        members.add(new com.obnezo.sdk.data.Contact(null, null, null, ALICE));
        String conversationId = ((com.obnezo.sdk.data.Conversation) new com.obnezo.sdk.server.ConversationConnection(
                h.server.getUrl(h.server.getMessagingServer())).createConversation(bob, members, null)
                .getObject("conversation")).id;

        // the app starts again: a new service finds the stored session and refreshes
        List<Thread> ending = new ArrayList<>();
        // Threads of the running service are collected before the restart; the non-empty check
        // keeps the later join loop from passing with nothing to check.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("ImportHandler") || t.getName().equals("ExternalDataHandler")) {
                ending.add(t);
            }
        }
        h.restartService();
        // The new service must fetch the conversation made while no service was running.
        h.waitFor(() -> StorageHandler.getInstance(h.app).containsConversation(conversationId));
        // the old service's threads ended with it
        assertFalse(ending.isEmpty());
        for (Thread t : ending) {
            t.join(5000);
            assertFalse(t.getName(), t.isAlive());
        }
    }
}
