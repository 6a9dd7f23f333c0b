/*
 * Robolectric tests drive the start, signup, SMS-code, profile, login and web screens by setting
 * view text and clicking, then check the intent each step starts and the dialog it shows. Before
 * each test, setUp builds a fresh SdkTestHelper and takes its MessagingServer, which records the
 * verification code sent to each number, so the tests can read codes that a phone would receive;
 * tearDown closes the helper. Server answers arrive asynchronously, so nextActivity, waitForDialog
 * and logOut poll through sdk.waitFor, and click idles the main looper before any assertion. Login
 * state is read from the static AppManager.getUserManager(), which every screen shares.
 */
package com.obnezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obnezo.sdk.SdkTestHelper;
import com.obnezo.sdk.app.AppManager;
import com.obnezo.sdk.app.UserManager;
import com.obnezo.sdk.data.User;
import com.obnezo.sdk.server.OAuthData;
import com.obnezo.sdk.server.ResponseData;
import com.obnezo.sdk.server.UserConnection;
import com.obnezo.stubs.server.MessagingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/**
 * The start and signup screens against the replacement server, driven as a user would: through
 * their views, following each screen they open.
 */
@RunWith(RobolectricTestRunner.class)
public class SignupFlowTest {

    /**
     * Each *_NUMBER is what the user types, and each *_MSISDN is the number the screens must build
     * from it once Germany is chosen: "+49" + "15123456789" gives "+4915123456789".
     */
    private static final String NEW_NUMBER = "15123456789";
    private static final String NEW_MSISDN = "+4915123456789";
    private static final String OLD_NUMBER = "15198765432";
    private static final String OLD_MSISDN = "+4915198765432";

    /**
     * Replaced for every test in setUp and closed in tearDown, so no account or code carries over
     * between tests.
     */
    private SdkTestHelper sdk;
    private MessagingServer messaging;

    @Before
    public void setUp() throws Exception {
        sdk = new SdkTestHelper();
        // Later code reads codes from here with getVerificationCode(msisdn), which stays null
        // until a code has been sent to that number.
        messaging = sdk.server.getMessagingServer();
        // The user allowed reading SMS before (the permission dialog is the system's).
        shadowOf(sdk.app).grantPermissions(Manifest.permission.READ_SMS);
    }

    @After
    public void tearDown() {
        sdk.close();
    }

    @Test
    public void aLoggedOutStartOpensTheSignupScreen() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // With nobody logged in, MainActivity finishes itself instead of showing the home screen.
        assertTrue(main.isFinishing());
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SignupActivity.class.getName(), intent.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masking with both flags requires both to be set and still lets the intent carry other
        // flags.
        assertEquals(flags, intent.getFlags() & flags);
        // getNextStartedActivity removes each intent it returns, so null here means no second
        // screen was started.
        assertNull("opens one screen only", shadowOf(main).getNextStartedActivity());

        SignupActivity signup = launch(SignupActivity.class, intent);
        assertNotNull(signup.findViewById(R.id.phonenumber));
        assertFalse(signup.isFinishing());
    }

    @Test
    public void aNewNumberIsVerifiedByItsCodeAndGetsAProfile() throws Exception {
        SignupActivity signup = start();
        chooseCountry(signup, "Germany");
        // Typed as "1512 3456789"; the expected "+4915123456789" has no space, so the screen must
        // drop it.
        type(signup, R.id.phonenumber, NEW_NUMBER.substring(0, 4) + " " + NEW_NUMBER.substring(4));
        click(signup, R.id.button_next);

        Intent intent = nextActivity();
        assertEquals(SignupSmsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(NEW_MSISDN, intent.getStringExtra("mobilenumber"));

        // The screen asks for a code at once; the replacement prints it (and the test reads it).
        final SignupSmsActivity sms = launch(SignupSmsActivity.class, intent);
        // Waiting also for the progress bar to go away makes sure the code request has finished
        // before anything is typed.
        sdk.waitFor(() -> messaging.getVerificationCode(NEW_MSISDN) != null
                && sms.findViewById(R.id.progressbar).getVisibility() == View.GONE);
        String code = messaging.getVerificationCode(NEW_MSISDN);

        // A wrong code is refused with an error.
        type(sms, R.id.verificationcode, code.equals("000000") ? "111111" : "000000");
        // The code typed just above always differs from the real one: "000000", or "111111" when
        // the real code is "000000".
        click(sms, R.id.button_next);
        // With null as the previous dialog, any dialog that is showing counts.
        AlertDialog dialog = waitForDialog(null);
        assertEquals(sms.getString(R.string.app_dialog_signup_sms_code), shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
        assertFalse(AppManager.getUserManager().isLoggedIn());

        type(sms, R.id.verificationcode, code);
        click(sms, R.id.button_next);
        intent = nextActivity();
        assertEquals(SignupProfileActivity.class.getName(), intent.getComponent().getClassName());
        // Login happens on the correct code, before any profile data is given.
        assertTrue(AppManager.getUserManager().isLoggedIn());
        assertTrue(sms.isFinishing());

        SignupProfileActivity profile = launch(SignupProfileActivity.class, intent);
        // The padded "  Anna " is later expected as "Anna", so the profile screen must trim the
        // name.
        type(profile, R.id.firstname, "  Anna ");
        type(profile, R.id.lastname, "Berg");
        click(profile, R.id.button_next);
        intent = nextActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());

        // The home screen shows the name once it is stored.
        final MainActivity main = launch(MainActivity.class, intent);
        // Polled, because the name appears only once the update has been stored.
        sdk.waitFor(() -> "Anna Berg".equals(text(main, R.id.user_name)));
        assertFalse(main.isFinishing());
        // A logged-in start goes nowhere else.
        assertNull(shadowOf(sdk.app).getNextStartedActivity());

        User user = AppManager.getUserManager().getUser();
        assertEquals(NEW_MSISDN, user.mobileNumber);
        // The local copy holds the trimmed name, and the server must end up with the same.
        assertEquals("Anna", user.firstName);
        // ... and the server has it too.
        sdk.waitFor(() -> "Anna".equals(serverUser().firstName));
    }

    @Test
    public void aCodeFromTheSmsIsFilledInAndVerified() throws Exception {
        SignupActivity signup = start();
        chooseCountry(signup, "Germany");
        type(signup, R.id.phonenumber, NEW_NUMBER);
        click(signup, R.id.button_next);

        final SignupSmsActivity sms = launch(SignupSmsActivity.class, nextActivity());
        sdk.waitFor(() -> messaging.getVerificationCode(NEW_MSISDN) != null
                && sms.findViewById(R.id.progressbar).getVisibility() == View.GONE);
        String code = messaging.getVerificationCode(NEW_MSISDN);

        // What UserManager hands its listeners when the SMS arrives.
        sms.onVerificationCodeReceived(UserManager.VerificationCode.CODE_SIGNUP, code);
        // No click follows: handing the code over fills the field and moves on to the profile
        // screen without further input.
        assertEquals(code, text(sms, R.id.verificationcode));
        Intent intent = nextActivity();
        assertEquals(SignupProfileActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void anExistingNumberLogsInWithItsPasswordOnly() throws Exception {
        // The account exists before the app sees the number, so the app must treat it as known.
        signUpOnServer(OLD_MSISDN, "secret", "Bert");

        SignupActivity signup = start();
        chooseCountry(signup, "Germany");
        type(signup, R.id.phonenumber, OLD_NUMBER);
        click(signup, R.id.button_next);

        Intent intent = nextActivity();
        // A known number goes to the password screen, not to the SMS screen.
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(OLD_MSISDN, intent.getStringExtra("mobilenumber"));

        LoginActivity login = launch(LoginActivity.class, intent);
        // The login screen names the number it is logging in.
        assertTrue(text(login, R.id.login_info).contains(OLD_MSISDN));

        type(login, R.id.password, "not-the-one");
        click(login, R.id.button_login);
        AlertDialog dialog = waitForDialog(null);
        assertEquals(login.getString(R.string.app_dialog_login_failed), shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
        assertFalse(AppManager.getUserManager().isLoggedIn());
        // A failed login keeps the screen open for another try.
        assertFalse(login.isFinishing());

        type(login, R.id.password, "secret");
        click(login, R.id.button_login);
        intent = nextActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(AppManager.getUserManager().isLoggedIn());
        assertTrue(login.isFinishing());

        // Logged in, the launcher is the home screen.
        MainActivity main = launch(MainActivity.class, intent);
        assertFalse(main.isFinishing());
        // No wait is needed here: the name set on the server is shown as soon as the screen is up.
        assertEquals("Bert", text(main, R.id.user_name));
        assertNull(shadowOf(sdk.app).getNextStartedActivity());
    }

    @Test
    public void anAccountMadeInTheAppGetsBackInByAPasswordReset() throws Exception {
        SignupActivity signup = start();
        chooseCountry(signup, "Germany");
        type(signup, R.id.phonenumber, NEW_NUMBER);
        click(signup, R.id.button_next);
        final SignupSmsActivity sms = launch(SignupSmsActivity.class, nextActivity());
        sdk.waitFor(() -> messaging.getVerificationCode(NEW_MSISDN) != null
                && sms.findViewById(R.id.progressbar).getVisibility() == View.GONE);
        final String signupCode = messaging.getVerificationCode(NEW_MSISDN);
        // This creates the account through the SMS code only; the profile screen is left unfilled,
        // so the account has no password the test knows.
        sms.onVerificationCodeReceived(UserManager.VerificationCode.CODE_SIGNUP, signupCode);
        assertEquals(SignupProfileActivity.class.getName(), nextActivity().getComponent().getClassName());
        // Logging out here makes the next start go through signup again.
        logOut();

        // The number has an account now: the password screen, whose password nobody knows.
        signup = start();
        chooseCountry(signup, "Germany");
        type(signup, R.id.phonenumber, NEW_NUMBER);
        click(signup, R.id.button_next);
        Intent intent = nextActivity();
        final LoginActivity login = launch(LoginActivity.class, intent);
        // The code field stays hidden until a reset is asked for.
        assertEquals(View.GONE, login.findViewById(R.id.verificationcode).getVisibility());
        // Typed before the reset, this becomes the account's new password once the code is
        // confirmed.
        type(login, R.id.password, "fresh");
        click(login, R.id.button_forgot_password);
        // A code different from the signup code proves a new one was sent; the progress bar check
        // makes sure the request has finished.
        sdk.waitFor(() -> !signupCode.equals(messaging.getVerificationCode(NEW_MSISDN))
                && login.findViewById(R.id.progressbar).getVisibility() == View.GONE);
        String code = messaging.getVerificationCode(NEW_MSISDN);
        // After the reset request, the screen shows the field for the code.
        assertEquals(View.VISIBLE, login.findViewById(R.id.verificationcode).getVisibility());

        // A wrong code is refused with an error, and the user stays logged out.
        type(login, R.id.verificationcode, code.equals("000000") ? "111111" : "000000");
        // The code typed above is chosen to be wrong in the same way as in the signup test.
        click(login, R.id.button_verify);
        AlertDialog dialog = waitForDialog(null);
        assertEquals(login.getString(R.string.app_dialog_signup_sms_code), shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
        assertFalse(AppManager.getUserManager().isLoggedIn());

        // The code read from the SMS is filled in and logs the user in.
        login.onVerificationCodeReceived(UserManager.VerificationCode.CODE_PASSWORD, code);
        // As on the SMS screen, handing the code over fills the field and logs in without a click.
        assertEquals(code, text(login, R.id.verificationcode));
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(AppManager.getUserManager().isLoggedIn());
        assertTrue(login.isFinishing());

        // The new password is the account's.
        logOut();
        // The earlier intent is reused to open the password screen again for the same number.
        LoginActivity again = launch(LoginActivity.class, intent);
        type(again, R.id.password, "fresh");
        // Succeeds only if the reset stored "fresh" as the password.
        click(again, R.id.button_login);
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(AppManager.getUserManager().isLoggedIn());
    }

    @Test
    public void aNumberThatIsNotAPhoneNumberShowsAnError() throws Exception {
        SignupActivity signup = start();
        chooseCountry(signup, "Germany");
        type(signup, R.id.phonenumber, "12");
        click(signup, R.id.button_next);

        AlertDialog dialog = waitForDialog(null);
        // The message shows "+4912": the country code is added before the short number is
        // rejected.
        assertEquals(signup.getString(R.string.app_dialog_signup_mobilenumber, "+4912"),
                shadowOf(dialog).getMessage().toString());
        // Idling first gives a wrongly started screen the chance to appear before the null check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(sdk.app).getNextStartedActivity());
    }

    @Test
    public void anEmptyFirstNameShowsAnError() throws Exception {
        // Built without an intent, since only the profile form is tested.
        SignupProfileActivity profile = Robolectric.buildActivity(SignupProfileActivity.class).setup().get();
        // A name of only spaces counts as empty.
        type(profile, R.id.firstname, "   ");
        type(profile, R.id.lastname, "Berg");
        click(profile, R.id.button_next);

        AlertDialog dialog = waitForDialog(null);
        assertEquals(profile.getString(R.string.app_dialog_profile_firstname), shadowOf(dialog).getMessage().toString());
        assertFalse(profile.isFinishing());
        assertNull(shadowOf(sdk.app).getNextStartedActivity());
    }

    @Test
    public void aCountryChosenInTheDialogSetsTheCode() throws Exception {
        SignupActivity signup = start();
        // The dialog entries are matched by name only; the code shown comes from the chosen entry.
        chooseCountry(signup, "Netherlands");
        assertEquals("Netherlands", text(signup, R.id.country_name));
        assertEquals("(+31)", text(signup, R.id.country_code));

        // The code goes in front of the number typed.
        type(signup, R.id.phonenumber, "6 12345678");
        click(signup, R.id.button_next);
        Intent intent = nextActivity();
        // "+31" + "6 12345678" without the space gives "+31612345678".
        assertEquals("+31612345678", intent.getStringExtra("mobilenumber"));
    }

    @Test
    public void withoutTheSmsPermissionTheSmsScreenOpensAfterTheAnswer() throws Exception {
        shadowOf(sdk.app).denyPermissions(Manifest.permission.READ_SMS);
        SignupActivity signup = start();
        chooseCountry(signup, "Germany");
        type(signup, R.id.phonenumber, NEW_NUMBER);
        click(signup, R.id.button_next);

        // The system asks the user (its own screen); the app goes on whatever the answer.
        Intent ask = nextActivity();
        // Robolectric records the permission request as a started activity carrying this action.
        assertEquals(android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS, ask.getAction());
        assertEquals(Manifest.permission.READ_SMS, shadowOf(signup).getLastRequestedPermission().requestedPermissions[0]);
        // Nothing more is started while the answer is pending.
        assertNull(shadowOf(sdk.app).getNextStartedActivity());
        // The answer is handed to the activity directly, with request code 0 and a denial,
        // standing in for the system screen.
        signup.onRequestPermissionsResult(0, new String[]{Manifest.permission.READ_SMS},
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        Intent intent = nextActivity();
        assertEquals(SignupSmsActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void theTermsOpenInAWebScreen() throws Exception {
        SignupActivity signup = start();
        click(signup, R.id.terms);
        Intent intent = nextActivity();
        // The link is passed in the "url" extra.
        assertEquals(signup.getString(R.string.idtm_link_terms), intent.getStringExtra("url"));

        WebActivity web = launch(WebActivity.class, intent);
        assertEquals(signup.getString(R.string.app_title_terms), web.getTitle().toString());
        android.webkit.WebView webView = web.findViewById(R.id.webview);
        // The web screen loads the same link it was given and takes its title from
        // app_title_terms.
        assertEquals(signup.getString(R.string.idtm_link_terms), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void theAvatarIsTakenWithTheCameraOrPickedFromTheGallery() throws Exception {
        shadowOf(sdk.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Built without an intent, since only the avatar chooser is tested.
        SignupProfileActivity profile = Robolectric.buildActivity(SignupProfileActivity.class).setup().get();

        String[] choices = {profile.getString(R.string.app_dialog_item_take_picture),
                profile.getString(R.string.app_dialog_item_from_gallery)};
        int[] types = {MediaHandlerActivity.TYPE_CAMERA, MediaHandlerActivity.TYPE_GALLERY};
        // Each pass opens the chooser again and picks entry i; entry 0 must start the camera type
        // and entry 1 the gallery type, each with request code i.
        for (int i = 0; i < choices.length; i++) {
            click(profile, R.id.top_avatar_layout);
            // The latest dialog is the chooser the click just opened.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            CharSequence[] items = shadowOf(dialog).getItems();
            assertEquals(2, items.length);
            assertEquals(choices[0], items[0].toString());
            assertEquals(choices[1], items[1].toString());
            shadowOf(dialog).clickOnItem(i);
            // Idling runs the item handler so the started activity is recorded.
            shadowOf(Looper.getMainLooper()).idle();

            org.robolectric.shadows.ShadowActivity.IntentForResult started =
                    shadowOf(profile).getNextStartedActivityForResult();
            assertEquals(MediaHandlerActivity.class.getName(), started.intent.getComponent().getClassName());
            assertEquals(types[i], started.intent.getIntExtra("type", -1));
            assertEquals(i, started.requestCode);
        }
    }

    // ---- the host's and the user's part ----

    /**
     * Starts the app logged out, as the launcher would, and opens the screen it goes to.
     */
    private SignupActivity start() {
        // Builds a logged-out MainActivity and fails unless it routes to the signup screen.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SignupActivity.class.getName(), intent.getComponent().getClassName());
        return launch(SignupActivity.class, intent);
    }

    /**
     * Checking the target first makes a wrong route fail with both class names instead of building
     * the wrong screen.
     */
    private static <T extends Activity> T launch(Class<T> c, Intent intent) {
        assertEquals(c.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    /**
     * Runs the SDK's service and the main looper until a screen starts another one.
     */
    private Intent nextActivity() throws InterruptedException {
        // A one-element array because the lambda cannot assign a local variable.
        final Intent[] next = new Intent[1];
        // Each poll removes the intent it finds, so every call returns the next screen started
        // after the previous call.
        sdk.waitFor(() -> (next[0] = shadowOf(sdk.app).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Waits for an AlertDialog newer than the given one to show.
     */
    private AlertDialog waitForDialog(final AlertDialog previous) throws InterruptedException {
        // Comparing with previous keeps an older dialog that is still the latest from counting;
        // isShowing leaves out dismissed ones.
        sdk.waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d != previous && d.isShowing();
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Guards the second read of the latest dialog after the wait.
        assertNotSame(previous, dialog);
        return dialog;
    }

    private void chooseCountry(SignupActivity signup, String name) {
        // Kept so the check below fails if the click opened no new dialog.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        click(signup, R.id.country_selector);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(before, dialog);
        CharSequence[] items = shadowOf(dialog).getItems();
        int index = -1;
        for (int i = 0; i < items.length; i++) {
            // Entries look like "Netherlands (…"; requiring " (" after the name keeps a longer
            // country name that merely starts with it from matching. With no break, the last match
            // wins.
            if (items[i].toString().startsWith(name + " (")) {
                index = i;
            }
        }
        // On failure, the message lists every entry offered.
        assertTrue(name + " in " + Arrays.toString(items), index >= 0);
        shadowOf(dialog).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity a, int id, String text) {
        EditText et = a.findViewById(id);
        // Sets the text directly, without key events.
        et.setText(text);
    }

    private static void click(Activity a, int id) {
        View v = a.findViewById(id);
        // A disabled view would not accept a user's click, so the test fails instead of clicking
        // it.
        assertTrue(v.isEnabled());
        // performClick returns true only when a click listener ran.
        assertTrue(v.performClick());
        // Idling runs the work the click posted before the caller asserts anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        TextView tv = a.findViewById(id);
        // Fails with a ClassCastException if the view is not a TextView.
        return tv.getText().toString();
    }

    private void logOut() throws InterruptedException {
        // The static UserManager is used because the screens share it.
        AppManager.getUserManager().logout();
        sdk.waitFor(() -> !AppManager.getUserManager().isLoggedIn());
        // Runs everything the logout queued, then the loop drops any screens it started so the
        // next nextActivity call sees only later ones.
        sdk.idleAll();
        while (shadowOf(sdk.app).getNextStartedActivity() != null) {
            // screens that the logout opens are not followed here
        }
    }

    /**
     * An account made on the server directly, as another phone would.
     */
    private void signUpOnServer(String msisdn, String password, String firstName) {
        // Talks to the same server through its messaging URL, as another client would.
        UserConnection uc = new UserConnection(sdk.server.getUrl(messaging));
        OAuthData data = new OAuthData("test", null);
        // The signup request makes the server send a code, which is then read from messaging and
        // confirmed.
        assertEquals(200, uc.signupRequestCode(data, msisdn, password, null).type);
        ResponseData resp = uc.confirmCode(data, msisdn, null, messaging.getVerificationCode(msisdn));
        assertEquals(200, resp.type);
        // The token from the confirmation authorises the profile update on the same OAuthData.
        data.setToken(resp.getString("access_token"));
        assertEquals(200, uc.updateUser(data, firstName, null).type);
    }

    /**
     * The user as the server has it, read with the app's own session.
     */
    private User serverUser() {
        UserConnection uc = new UserConnection(sdk.server.getUrl(messaging));
        // Uses the app's own OAuth data, so this reads the account the app is logged in to.
        ResponseData resp = uc.getUser(AppManager.getUserManager().getOauthData());
        assertEquals(200, resp.type);
        return (User) resp.getObject("user");
    }
}
