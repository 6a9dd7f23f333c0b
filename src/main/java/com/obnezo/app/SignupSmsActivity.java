/*
 * Runs the code step of signup for one number. It requests a code, then verifies it; both are
 * asynchronous UserManager requests whose outcomes arrive through the UserListener callbacks.
 * codeRequest and verifyRequest hold the open requests: callbacks are matched against them, and
 * updateProgress derives the progress bar and the button states from them. While paused, the
 * listener is removed and callbacks are ignored. onResume therefore drops requests that are no
 * longer pending and checks whether the user got logged in meanwhile. Every success ends in
 * launchProfileActivity, which clears the task.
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
import com.obnezo.sdk.data.ConfirmData;
import com.obnezo.sdk.data.User;

/**
 * Signup of a new number (extra "mobilenumber", E.164): asks the server to send a verification
 * code, takes it typed or read from the SMS, verifies it and then opens SignupProfileActivity.
 */
public class SignupSmsActivity extends AppCompatActivity implements UserListener {
    private static final String TAG = "app_SignupSmsActivity";

    /**
     * The number from the intent; the screen finishes at once without it.
     */
    private String mobileNumber;
    /**
     * Set in onPause; any callback that still comes in is ignored then.
     */
    private boolean paused;
    /**
     * The open code request, null when there is none. While it is set, resend only shows a busy
     * toast.
     */
    private AppRequest codeRequest;
    /**
     * The open verification request, null when there is none. While it is set, a second verify
     * only shows a busy toast.
     */
    private AppRequest verifyRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppManager.getInstance().init(getApplicationContext());
        TrackingHandler.init(getApplicationContext());

        mobileNumber = getIntent().getStringExtra("mobilenumber");
        if (TextUtils.isEmpty(mobileNumber)) {
            finish();
            return;
        }

        setContentView(R.layout.signup_sms_activity);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        TextView tv = findViewById(R.id.sms_info);
        tv.setText(getString(R.string.app_signup_sms_info, mobileNumber));

        Button b = findViewById(R.id.button_next);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleVerify();
            }
        });

        b = findViewById(R.id.button_resend);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCode();
            }
        });

        EditText editText = findViewById(R.id.verificationcode);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                boolean ret = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    handleVerify();
                    ret = true;
                }
                return ret;
            }
        });

        // Only on the first start: a recreated screen (e.g. rotated) keeps the code sent before.
        if (savedInstanceState == null) {
            requestCode();
        }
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

        // Cleared before the listener is added, so callbacks from now on are handled.
        paused = false;
        UserManager userManager = AppManager.getUserManager();
        userManager.addListener(this);

        TrackingHandler.log("Signup_Verify_Code View");

        // Results that arrived while paused reached no listener. A verified code shows as a
        // logged in user; otherwise the user can ask or verify again.
        if (codeRequest != null && userManager.getRequestStatus(codeRequest.id) != AppRequest.STATUS_PENDING) {
            codeRequest = null;
        }
        if (verifyRequest != null && userManager.getRequestStatus(verifyRequest.id) != AppRequest.STATUS_PENDING) {
            verifyRequest = null;
        }
        if (userManager.isLoggedIn()) {
            launchProfileActivity();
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
     * A signup code read from an SMS is filled in and verified at once.
     */
    @Override
    public void onVerificationCodeReceived(UserManager.VerificationCode type, String code) {
        // Only signup codes are taken, and not while paused, because the verify request started
        // then would report to no listener.
        if (paused || type != UserManager.VerificationCode.CODE_SIGNUP || TextUtils.isEmpty(code)) return;
        EditText et = findViewById(R.id.verificationcode);
        et.setText(code.trim());
        // Puts the cursor after the filled-in code.
        et.setSelection(et.getText().length());
        handleVerify();
    }

    @Override
    public void onUserRequestFinished(AppRequest req, Bundle values) {
        if (paused) return;
        // Requests are matched with equals, so results of other requests fall through untouched.
        if (req.equals(codeRequest)) {
            codeRequest = null;
            updateProgress();
            // The server may confirm a number at once; the user is then logged in already.
            ConfirmData confirmData = values.getParcelable(AppRequest.RESULT_CONFIRM_DATA);
            if (confirmData != null && confirmData.confirmStatus == ConfirmData.ConfirmStatus.CONFIRMED) {
                launchProfileActivity();
            } else {
                Toast.makeText(this, getString(R.string.app_toast_code_sent), Toast.LENGTH_SHORT).show();
            }
        } else if (req.equals(verifyRequest)) {
            verifyRequest = null;
            // A verified code means the user is logged in, so the profile step follows.
            launchProfileActivity();
        }
    }

    @Override
    public void onUserRequestFailed(AppRequest req, RequestError error) {
        if (paused) return;
        // An error code of -11 picks the no-network text instead of the request's own message. A
        // null error gets the request's message.
        boolean noNetwork = error != null && error.code == -11;
        if (req.equals(codeRequest)) {
            codeRequest = null;
            updateProgress();
            showErrorDialog(noNetwork ? R.string.app_dialog_no_network : R.string.app_dialog_signup_sms_request);
        } else if (req.equals(verifyRequest)) {
            verifyRequest = null;
            updateProgress();
            showErrorDialog(noNetwork ? R.string.app_dialog_no_network : R.string.app_dialog_signup_sms_code);
        }
    }

    private void requestCode() {
        // Only one code request is open at a time.
        if (codeRequest != null) {
            Toast.makeText(this, getString(R.string.app_toast_busy), Toast.LENGTH_SHORT).show();
            return;
        }
        // No password: the SDK makes one and keeps it for refreshing the session.
        UserManager um = AppManager.getUserManager();
        codeRequest = um.signupRequestCode(mobileNumber, null, null);
        updateProgress();
    }

    private void handleVerify() {
        if (verifyRequest != null) {
            Toast.makeText(this, getString(R.string.app_toast_busy), Toast.LENGTH_SHORT).show();
            return;
        }

        EditText et = findViewById(R.id.verificationcode);
        // All whitespace is removed, not just the ends, e.g. " 123 456 " becomes "123456".
        String code = et.getText().toString().trim().replaceAll("\\s", "");
        // Nothing typed gives a dialog and no request.
        if (code.length() == 0) {
            showErrorDialog(R.string.app_dialog_signup_sms_empty);
            return;
        }
        hideKeyboard();

        UserManager um = AppManager.getUserManager();
        verifyRequest = um.signupVerifyCode(mobileNumber, code);
        updateProgress();
    }

    private void launchProfileActivity() {
        Intent intent = new Intent(getApplicationContext(), SignupProfileActivity.class);
        // The number is verified and the user logged in: the signup screens before go.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // Finished as well, so this screen does not stay in the back stack.
        finish();
    }

    private void updateProgress() {
        // The bar shows while either request is open. Each button is blocked only by its own
        // request, so a new code can be asked for while a verification runs.
        boolean busy = codeRequest != null || verifyRequest != null;
        findViewById(R.id.progressbar).setVisibility(busy ? View.VISIBLE : View.GONE);
        findViewById(R.id.button_next).setEnabled(verifyRequest == null);
        findViewById(R.id.button_resend).setEnabled(codeRequest == null);
    }

    private void showErrorDialog(int errMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(errMsg);
        // The neutral button only dismisses the dialog.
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
            // The root view's window token is used, so the keyboard hides whichever view has
            // focus.
            View view = getWindow().getDecorView().getRootView();
            if (view != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }
}
