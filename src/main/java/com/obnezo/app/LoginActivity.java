/*
 * Drives login and password reset through three AppRequest handles held in fields, each non-null
 * only while its request runs. The buttons and the keyboard's send action call the handle methods,
 * which check input, start a request through UserManager and call updateProgress to sync the
 * progress bar, buttons and code field with those handles. Results come back through the
 * UserListener callbacks, which are registered only between onResume and onPause and are also
 * ignored while paused. onResume reconciles any request that ended during a pause. Reset is two
 * calls in order: handleResetRequest stores the password, then handleResetVerify sends it with the
 * code.
 */
package com.obnezo.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obnezo.app.tracking.TrackingHandler;
import com.obnezo.sdk.app.AppManager;
import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.app.RequestError;
import com.obnezo.sdk.app.UserListener;
import com.obnezo.sdk.app.UserManager;
import com.obnezo.sdk.data.User;

/**
 * Login of an existing account: the number comes from SignupActivity (extra "mobilenumber", E.164),
 * the user types the password. Success opens MainActivity in a fresh task, failure shows an error
 * dialog. "Forgot password?" makes the password typed the new one: the server sends a code by SMS,
 * typed or read from the SMS, and the verified code logs the user in.
 */
public class LoginActivity extends AppCompatActivity implements UserListener {
    private static final String TAG = "app_LoginActivity";

    /** UserManager refuses shorter passwords. */
    private static final int MIN_PASSWORD_LENGTH = 3;

    /**
     * Set from the intent in onCreate and never empty afterwards, because an empty value finishes
     * the screen before any handler exists.
     */
    private String mobileNumber;
    /**
     * True between onPause and onResume; callbacks that arrive then are dropped and settled by the
     * status checks in onResume.
     */
    private boolean paused;
    /**
     * Non-null exactly while a login runs; it serves as the busy flag for handleLogin and as the
     * state that updateProgress shows.
     */
    private AppRequest loginRequest;
    /**
     * Non-null while the server is asked to send a password code.
     */
    private AppRequest resetRequest;
    /**
     * Non-null while a code and the new password are being checked.
     */
    private AppRequest resetVerifyRequest;
    /** The password that the reset asked for; the verified code makes it the account's. */
    private String resetPassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The SDK is initialised before AppManager.getUserManager is used in any later method.
        AppManager.getInstance().init(getApplicationContext());
        TrackingHandler.init(getApplicationContext());

        mobileNumber = getIntent().getStringExtra("mobilenumber");
        // A missing or empty number finishes the screen before any layout is set, which is why
        // onResume checks isFinishing before touching views.
        if (TextUtils.isEmpty(mobileNumber)) {
            finish();
            return;
        }

        setContentView(R.layout.login_activity);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        TextView tv = findViewById(R.id.login_info);
        tv.setText(getString(R.string.app_login_info, mobileNumber));

        Button b = findViewById(R.id.button_login);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleLogin();
            }
        });

        b = findViewById(R.id.button_forgot_password);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleResetRequest();
            }
        });

        b = findViewById(R.id.button_verify);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleResetVerify();
            }
        });

        EditText editText = findViewById(R.id.password);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                boolean ret = false;
                // The send key acts like the login button; returning true consumes it, while other
                // actions return false and keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    handleLogin();
                    ret = true;
                }
                return ret;
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        TrackingHandler.startSession(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        TrackingHandler.endSession(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Started without a number: finished in onCreate, without a layout.
        if (isFinishing()) {
            return;
        }

        // paused is cleared and the listener is added in the same step, so callbacks are handled
        // only while the screen is resumed.
        paused = false;
        UserManager userManager = AppManager.getUserManager();
        userManager.addListener(this);

        TrackingHandler.log("Login View");

        // A result that arrived while paused reached no listener: a finished login or reset shows
        // as a logged in user, anything else lets the user try again.
        if (loginRequest != null && userManager.getRequestStatus(loginRequest.id) != AppRequest.STATUS_PENDING) {
            loginRequest = null;
        }
        if (resetRequest != null && userManager.getRequestStatus(resetRequest.id) != AppRequest.STATUS_PENDING) {
            resetRequest = null;
        }
        if (resetVerifyRequest != null && userManager.getRequestStatus(resetVerifyRequest.id) != AppRequest.STATUS_PENDING) {
            resetVerifyRequest = null;
        }
        // A login or verify that succeeded during the pause shows up here, and the screen moves on
        // to MainActivity.
        if (userManager.isLoggedIn()) {
            launchMainActivity();
            return;
        }
        updateProgress();
    }

    @Override
    public void onPause() {
        super.onPause();

        paused = true;
        UserManager userManager = AppManager.getUserManager();
        userManager.removeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean val;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow behaves exactly like Back.
                super.onBackPressed();
                val = true;
                break;

            default:
                val = super.onOptionsItemSelected(item);
                break;
        }
        return val;
    }

    @Override
    public void onUserStored(User user) {
    }

    /**
     * A password code read from an SMS, after a reset was asked for, is filled in and verified at
     * once.
     */
    @Override
    public void onVerificationCodeReceived(UserManager.VerificationCode type, String code) {
        // Only a password code is used, only while resumed and only after a reset was asked for,
        // since resetPassword is set only then.
        if (paused || type != UserManager.VerificationCode.CODE_PASSWORD || resetPassword == null
                || TextUtils.isEmpty(code)) return;
        EditText et = findViewById(R.id.verificationcode);
        et.setText(code.trim());
        // The cursor goes to the end of the filled code, and handleResetVerify then reads the
        // field as if the user had typed it.
        et.setSelection(et.getText().length());
        handleResetVerify();
    }

    @Override
    public void onUserRequestFinished(AppRequest req, Bundle values) {
        // Results during a pause are handled by the status checks in onResume instead.
        if (paused) return;
        // resetPassword is kept here, so the code field stays visible for the code that was just
        // sent.
        if (req.equals(resetRequest)) {
            resetRequest = null;
            updateProgress();
            Toast.makeText(this, getString(R.string.app_toast_code_sent), Toast.LENGTH_SHORT).show();
        } else if (req.equals(loginRequest) || req.equals(resetVerifyRequest)) {
            loginRequest = null;
            resetVerifyRequest = null;
            launchMainActivity();
        }
    }

    @Override
    public void onUserRequestFailed(AppRequest req, RequestError error) {
        if (paused) return;
        // -11: no network; anything else is taken as refused credentials or code.
        boolean noNetwork = error != null && error.code == -11;
        if (req.equals(loginRequest)) {
            loginRequest = null;
            updateProgress();
            showErrorDialog(noNetwork ? R.string.app_dialog_no_network : R.string.app_dialog_login_failed);
        } else if (req.equals(resetRequest)) {
            resetRequest = null;
            // Clearing the stored password hides the code field again, because no code was sent.
            resetPassword = null;
            updateProgress();
            showErrorDialog(noNetwork ? R.string.app_dialog_no_network : R.string.app_dialog_signup_sms_request);
        } else if (req.equals(resetVerifyRequest)) {
            // resetPassword is kept, so the user can correct the code and verify again without
            // asking for a new one.
            resetVerifyRequest = null;
            updateProgress();
            showErrorDialog(noNetwork ? R.string.app_dialog_no_network : R.string.app_dialog_signup_sms_code);
        }
    }

    private void handleLogin() {
        // Only one login runs at a time; a second tap only shows a toast.
        if (loginRequest != null) {
            Toast.makeText(this, getString(R.string.app_toast_busy), Toast.LENGTH_SHORT).show();
            return;
        }

        EditText et = findViewById(R.id.password);
        // A password is taken as typed, spaces included.
        String password = et.getText().toString();
        // With a minimum of 3, "ab" (length 2) opens the error dialog, while "abc" goes to the
        // server.
        if (password.length() < MIN_PASSWORD_LENGTH) {
            showErrorDialog(R.string.app_dialog_login_password);
            return;
        }
        hideKeyboard();

        UserManager um = AppManager.getUserManager();
        // The third argument is passed as null; the returned handle identifies this login in the
        // callbacks.
        loginRequest = um.login(mobileNumber, password, null);
        updateProgress();
    }

    private void handleResetRequest() {
        if (resetRequest != null) {
            Toast.makeText(this, getString(R.string.app_toast_busy), Toast.LENGTH_SHORT).show();
            return;
        }

        EditText et = findViewById(R.id.password);
        String password = et.getText().toString();
        if (password.length() < MIN_PASSWORD_LENGTH) {
            showErrorDialog(R.string.app_dialog_login_password);
            return;
        }
        hideKeyboard();

        // Stored before the request starts, so the updateProgress call below already shows the
        // code field; a later reset overwrites it.
        resetPassword = password;
        UserManager um = AppManager.getUserManager();
        resetRequest = um.resetPasswordRequest(mobileNumber, password);
        updateProgress();
    }

    private void handleResetVerify() {
        if (resetVerifyRequest != null) {
            Toast.makeText(this, getString(R.string.app_toast_busy), Toast.LENGTH_SHORT).show();
            return;
        }

        EditText et = findViewById(R.id.verificationcode);
        // Every whitespace character is removed, so "12 34 " becomes "1234"; a code made only of
        // spaces counts as empty.
        String code = et.getText().toString().trim().replaceAll("\\s", "");
        if (code.length() == 0) {
            showErrorDialog(R.string.app_dialog_signup_sms_empty);
            return;
        }
        hideKeyboard();

        UserManager um = AppManager.getUserManager();
        // The code is sent together with the password from the reset request, not with whatever is
        // in the password field now.
        resetVerifyRequest = um.resetPasswordVerifyCode(mobileNumber, code, resetPassword);
        updateProgress();
    }

    private void launchMainActivity() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // The signup screens go: Back from MainActivity leaves the app.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void updateProgress() {
        // The progress bar shows while any of the three requests runs.
        boolean busy = loginRequest != null || resetRequest != null || resetVerifyRequest != null;
        findViewById(R.id.progressbar).setVisibility(busy ? View.VISIBLE : View.GONE);
        // Each button is disabled only while its own request runs, so a login and a reset can run
        // at the same time.
        findViewById(R.id.button_login).setEnabled(loginRequest == null);
        findViewById(R.id.button_forgot_password).setEnabled(resetRequest == null);
        findViewById(R.id.button_verify).setEnabled(resetVerifyRequest == null);
        // The code's field shows once a reset was asked for.
        int codeVisibility = resetPassword != null ? View.VISIBLE : View.GONE;
        findViewById(R.id.verificationcode).setVisibility(codeVisibility);
        findViewById(R.id.button_verify).setVisibility(codeVisibility);
    }

    private void showErrorDialog(int errMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(errMsg);
        // The close button has no action of its own; the neutral button simply dismisses the
        // dialog.
        builder.setNeutralButton(R.string.app_button_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The decor view's window token covers the whole window, so the keyboard is hidden
            // whichever field had focus.
            View view = getWindow().getDecorView().getRootView();
            if (view != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }
}
