package com.obnezo.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.obnezo.app.tracking.TrackingHandler;
import com.obnezo.sdk.app.AppManager;
import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.app.RequestError;
import com.obnezo.sdk.app.UserListener;
import com.obnezo.sdk.app.UserManager;
import com.obnezo.sdk.data.User;

/**
 * The launcher. Logged out it hands over to SignupActivity at once; logged in it is the home
 * screen, showing the user's name above its content area (main_content).
 */
public class MainActivity extends AppCompatActivity implements UserListener {
    private static final String TAG = "app_MainActivity";

    /**
     * Sends a logged out user to the signup screen: SignupActivity starts in a new task, which
     * clears every screen of the app, and the caller is finished.
     *
     * @param activity the calling screen
     * @return true if the user was logged out (the caller should stop what it was doing)
     */
    public static boolean checkLoggedOut(Activity activity) {
        AppManager.getInstance().init(activity.getApplicationContext());
        if (AppManager.getUserManager().isLoggedIn()) {
            return false;
        }
        Intent intent = new Intent(activity, SignupActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppManager.getInstance().init(this);
        TrackingHandler.init(getApplicationContext());

        if (checkLoggedOut(this)) {
            return;
        }
        setContentView(R.layout.main_activity);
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

        // Already on its way to the signup screen (logged out in onCreate).
        if (isFinishing()) {
            return;
        }
        // The user may have been logged out while this screen was in the background.
        if (checkLoggedOut(this)) {
            return;
        }

        UserManager userManager = AppManager.getUserManager();
        userManager.addListener(this);

        TrackingHandler.log("Home View");

        showUser(userManager.getUser());
    }

    @Override
    public void onPause() {
        super.onPause();

        UserManager userManager = AppManager.getUserManager();
        if (userManager != null) {
            userManager.removeListener(this);
        }
    }

    /**
     * The name may arrive after this screen opened (the profile's details are stored in the
     * background).
     */
    @Override
    public void onUserStored(User user) {
        showUser(user);
    }

    @Override
    public void onVerificationCodeReceived(UserManager.VerificationCode type, String code) {
    }

    @Override
    public void onUserRequestFinished(AppRequest req, Bundle values) {
    }

    @Override
    public void onUserRequestFailed(AppRequest req, RequestError error) {
    }

    private void showUser(User user) {
        TextView tv = findViewById(R.id.user_name);
        if (tv != null) {
            tv.setText(user != null ? user.getDisplayName() : "");
        }
    }
}
