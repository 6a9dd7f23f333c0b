/*
 * Collects a mobile number for signup and sends the user on according to whether that number
 * already has an account. onCreate builds the country list from string arrays, preselects the SIM
 * country and fills in the number from the SIM when it can. handleSignup joins the country code
 * and the typed digits, normalises them to E.164 and asks UserManager whether the user exists. The
 * answer comes back through the UserListener callbacks, which open the login screen for a known
 * number and the SMS signup screen otherwise. The listener is registered only between onResume and
 * onPause, and userExistsRequest marks the single request in flight, so callbacks for other
 * requests or callbacks that arrive while paused are dropped.
 */
package com.obnezo.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnezo.app.permissions.PermissionManager;
import com.obnezo.app.tracking.TrackingHandler;
import com.obnezo.sdk.app.AppManager;
import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.app.RequestError;
import com.obnezo.sdk.app.UserListener;
import com.obnezo.sdk.app.UserManager;
import com.obnezo.sdk.data.User;
import com.obnezo.sdk.util.MsisdnUtils;

import java.util.ArrayList;

public class SignupActivity extends AppCompatActivity implements UserListener {
    private static final String TAG = "app_SignupActivity";

    /**
     * Selected country, set by initCountries during onCreate, so handleSignup and initPhoneNumber
     * read its code and iso without a null check.
     */
    private CountryItem country;
    private ArrayList<CountryItem> countryList;

    /**
     * True between onPause and onResume; the request callbacks return early on it, so no screen or
     * dialog opens while the activity is in the background.
     */
    private boolean paused;
    /**
     * E.164 number of the last accepted attempt, passed on to the next screen; onSaveInstanceState
     * does not store it, so a recreated activity starts with null.
     */
    private String mobileNumber;
    /**
     * The user-exists request in flight, or null. While it is non-null a second signup is refused;
     * it is cleared when its result or failure is handled or when UserManager reports it missing.
     */
    private AppRequest userExistsRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppManager.getInstance().init(getApplicationContext());
        TrackingHandler.init(getApplicationContext());

        setContentView(R.layout.signup_activity);

        countryList = new ArrayList<>();
        // Must run after setContentView, because it updates the country labels, and before
        // initPhoneNumber, which reads the chosen country's iso.
        initCountries(countryList);

        Button b = findViewById(R.id.button_next);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSignup();
            }
        });

        LinearLayout ll = findViewById(R.id.country_selector);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCountryDialog();
            }
        });

        EditText editText = findViewById(R.id.phonenumber);
        // A null or empty SIM number leaves the field blank, and the cursor is placed after any
        // text that was filled in.
        editText.setText(initPhoneNumber());
        editText.setSelection(editText.getText().length());
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                boolean ret = false;
                // The keyboard's send action submits like the Next button; other actions return
                // false so their default handling still applies.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    handleSignup();
                    ret = true;
                }
                return ret;
            }
        });

        View terms = findViewById(R.id.terms);
        terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleTermsClicked();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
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

        // Cleared before the listener is added, so results arriving from now on are acted upon.
        paused = false;
        UserManager userManager = AppManager.getUserManager();
        userManager.addListener(this);

        TrackingHandler.log("Hello View");

        // The request may have finished while paused and its callback been dropped; checking its
        // status here either keeps waiting or frees the screen for a new attempt.
        if (userExistsRequest != null) {
            handleUserExistsRequest(userExistsRequest);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registration in onResume; results are not delivered to this activity
        // until it resumes.
        paused = true;
        UserManager userManager = AppManager.getUserManager();
        userManager.removeListener(this);
    }

    @Override
    public void onUserStored(User user) {
    }

    @Override
    public void onVerificationCodeReceived(UserManager.VerificationCode type, String code) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean val;
        switch (item.getItemId()) {
            // The toolbar's home button behaves like back.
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
    public void onUserRequestFinished(AppRequest req, Bundle values) {
        // Only the answer to the current request counts; the field is cleared before acting, so a
        // new signup can start afterwards.
        if (paused || !req.equals(userExistsRequest)) return;
        userExistsRequest = null;
        // Bundle.getBoolean returns false for a missing key, so an answer without it is treated as
        // a new number.
        if (values.getBoolean("result_userexists")) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("mobilenumber", mobileNumber);
            startActivity(intent);
        } else {
            // The SMS screen is launched here only when the permission is unavailable, granted or
            // denied. Otherwise onRequestPermissionsResult launches it whatever the user chose.
            switch (PermissionManager.validate(this, Manifest.permission.READ_SMS, 0)) {
                case PermissionManager.PERMISSION_UNAVAILABLE:
                case PermissionManager.PERMISSION_GRANTED:
                case PermissionManager.PERMISSION_DENIED:
                    launchSignupSmsActivity();
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Ignore real result, and attempt to launch activity
        launchSignupSmsActivity();
    }

    @Override
    public void onUserRequestFailed(AppRequest req, RequestError error) {
        // Filtered the same way as a success; any failure of the current request shows the server
        // error dialog with no number inserted.
        if (paused || !req.equals(userExistsRequest)) return;
        userExistsRequest = null;
        showErrorDialog(R.string.app_dialog_signup_server, null);
    }

    private void launchSignupSmsActivity() {
        // Nothing opens without a number, for example when a permission result reaches a recreated
        // activity whose mobileNumber was never set.
        if (!TextUtils.isEmpty(mobileNumber)) {
            Intent intent = new Intent(this, SignupSmsActivity.class);
            intent.putExtra("mobilenumber", mobileNumber);
            startActivity(intent);
        }
    }

    private void handleTermsClicked() {
        Resources res = getResources();

        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("url", res.getString(R.string.idtm_link_terms));
        intent.putExtra("title", res.getString(R.string.app_title_terms));
        startActivity(intent);
    }

    /**
     * errMsg is a string resource; a non-null param is inserted with String.format, so that
     * message needs a matching placeholder.
     */
    private void showErrorDialog(int errMsg, String param) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String msg = getString(errMsg);
        if (param != null) {
            msg = String.format(msg, param);
        }
        builder.setMessage(msg);
        // Both closing and cancelling bring the keyboard back so the number can be corrected.
        builder.setNeutralButton(R.string.app_button_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showKeyboard();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                showKeyboard();
            }
        });

        builder.show();
    }

    /**
     * Not private, so other classes in the package can change the selection; the code label shows
     * the code in parentheses.
     */
    void setCountryItem(CountryItem country) {
        this.country = country;

        TextView tv = findViewById(R.id.country_name);
        tv.setText(country.name);

        tv = findViewById(R.id.country_code);
        tv.setText("(" + country.code + ")");
    }

    private void handleSignup() {
        // Repeated taps while a request is pending only show a busy toast.
        if (userExistsRequest != null) {
            Toast.makeText(this, getString(R.string.app_toast_busy), Toast.LENGTH_SHORT).show();
            return;
        }
        hideKeyboard();

        EditText mn = findViewById(R.id.phonenumber);

        // All whitespace is removed, not just at the ends: code "+41" with input " 79 123 45 67"
        // gives "+41791234567".
        String srcNr = country.code + mn.getText().toString().trim().replaceAll("\\s", "");
        String dstNr = MsisdnUtils.formatE164(srcNr, null);

        // An empty result means formatting failed; the dialog shows the joined string that was
        // tried.
        if (TextUtils.isEmpty(dstNr)) {
            showErrorDialog(R.string.app_dialog_signup_mobilenumber, srcNr);
            return;
        }

        // Focus moves off the number field to the button while the request runs.
        mn.clearFocus();
        Button b = findViewById(R.id.button_next);
        b.requestFocus();

        this.mobileNumber = dstNr;

        // Verify if account exists
        UserManager um = AppManager.getUserManager();
        // The answer arrives in onUserRequestFinished or onUserRequestFailed and is matched
        // against this reference.
        userExistsRequest = um.userExists(mobileNumber);
    }

    private void handleUserExistsRequest(AppRequest request) {
        UserManager um = AppManager.getUserManager();
        // A pending request is kept and only the keyboard hidden. A missing one is dropped so a
        // new signup can start. Any other status leaves it pending.
        switch (um.getRequestStatus(request.id)) {
            case AppRequest.STATUS_PENDING:
                hideKeyboard();
                break;

            case AppRequest.STATUS_MISSING:
                userExistsRequest = null;
                break;
        }
    }

    private void showKeyboard() {
        EditText view = findViewById(R.id.phonenumber);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            // SHOW_FORCED opens the soft keyboard for the number field's window.
            imm.toggleSoftInputFromWindow(view.getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
        }
        view.requestFocus();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The root view's window token hides the keyboard whichever view has focus.
            View view = getWindow().getDecorView().getRootView();
            if (view != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /*
     * Try to initialize gracefully the phone number with the SIM card info.
     */
    private String initPhoneNumber() {
        String nr = null;
        // Reading the line number can throw SecurityException without phone permission; the
        // exception is logged and the case is handled as no number.
        try {
            TelephonyManager man = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
            nr = man.getLine1Number();
        } catch (SecurityException e) {
            Log.w(TAG, "initPhoneNumber: "+e.toString());
        }
        // Null or empty is returned unchanged, which leaves the field blank and keeps the country
        // chosen by initCountries.
        if (TextUtils.isEmpty(nr)) return nr;

        String phoneNumber = null;

        // Find the country the number belongs to, using the current country as default
        String regionCode = MsisdnUtils.getRegionCode(nr, country.iso);
        CountryItem item = findCountryItem(regionCode);
        // If the region has no entry in the list, null is returned, so the field starts empty even
        // though a number was read.
        if (item != null) {
            // Only the national part goes into the field, because the country code is shown
            // separately and added back in handleSignup.
            phoneNumber = MsisdnUtils.getNationalNumber(nr, item.iso);
            // Initialize to the country owner of the number
            setCountryItem(item);
        }

        return phoneNumber;
    }

    /*
     * Attempt to construct the list of countries for this app, with the
     * installed resources (see arrays).
     */
    private void initCountries(ArrayList<CountryItem> buf) {
        TelephonyManager man = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        String iso = man.getSimCountryIso();

        Resources res = getResources();
        String[] names = res.getStringArray(R.array.country_names);
        String[] values = res.getStringArray(R.array.country_values);

        for (int i = 0; i < names.length; i++) {
            // names and values are parallel arrays, and each value needs at least two
            // comma-separated fields; the regex drops the spaces around commas, so "a , b" yields
            // "a" and "b".
            String[] split = values[i].split("\\s*,\\s*");

            CountryItem item = new CountryItem(names[i], split[0], split[1]);
            buf.add(item);

            // If matching sim card country, use that one
            if (item.matchIso(iso)) {
                // The loop does not stop at a match, so when several entries match, the last one
                // wins.
                country = item;
            }
        }

        // If never found, just choose the first
        if (country == null) {
            // The resource arrays must not be empty, since index 0 is read here.
            country = countryList.get(0);
        }

        // Refresh UI
        setCountryItem(country);
    }

    private CountryItem findCountryItem(String iso) {
        if (iso != null) {
            for (CountryItem item : countryList) {
                // The first match is returned; a null iso or no match gives null.
                if (item.matchIso(iso)) return item;
            }
        }
        return null;
    }

    private void showCountryDialog() {
        DialogFragment f = CountryDialogFragment.newInstance(countryList);
        f.show(getSupportFragmentManager(), "dialog");
    }
}
