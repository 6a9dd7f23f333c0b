/*
 * Final signup step: collects the user's first and last name and an optional avatar, then opens
 * MainActivity as a fresh task. Tapping the avatar offers camera or gallery, and either choice
 * opens MediaHandlerActivity for a result. The returned uri and mime type are held as a pending
 * pair until onResume sends them through UserManager.updateUserAvatar and keeps the uri as
 * cachedAvatar for display. The pending pair and the cached uri go into the saved state, so a
 * picture picked just before recreation is still uploaded and shown.
 */
package com.obnezo.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obnezo.app.permissions.PermissionManager;
import com.obnezo.app.tracking.TrackingHandler;
import com.obnezo.app.util.CircleTransform;
import com.obnezo.app.util.ListDialogFragment;
import com.obnezo.app.util.ListDialogItem;
import com.obnezo.app.util.ListDialogListener;
import com.obnezo.sdk.app.AppManager;
import com.obnezo.sdk.app.UserManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SignupProfileActivity extends AppCompatActivity
        implements ListDialogListener {
    private static final String TAG = "app_SignupProfileActivity";

    /**
     * Each constant is both a dialog item action and an activity request code, so
     * onListDialogClicked and onActivityResult switch on the same values.
     */
    private static final int DIALOG_TAKE_PICTURE = 0;
    private static final int DIALOG_FROM_GALLERY = 1;

    /**
     * Uri of the avatar last sent through UserManager, handed to avatarHandler on every resume.
     */
    private Uri cachedAvatar;
    /**
     * Picked but not yet uploaded image, set together with avatarMimeType and cleared once
     * uploaded.
     */
    private Uri avatarUri;
    private String avatarMimeType;

    private TopAvatarHandler avatarHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppManager.getInstance().init(getApplicationContext());
        TrackingHandler.init(getApplicationContext());
        // Restores the avatar state under the same keys that onSaveInstanceState writes.
        if (savedInstanceState != null) {
            cachedAvatar = savedInstanceState.getParcelable("cachedavatar");
            avatarUri = savedInstanceState.getParcelable("avataruri");
            avatarMimeType = savedInstanceState.getString("avatarmimetype");
        }

        setContentView(R.layout.signup_profile_activity);

        avatarHandler = new TopAvatarHandler(findViewById(R.id.content));

        Button b = findViewById(R.id.button_next);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSend();
            }
        });

        View cv = findViewById(R.id.top_avatar_layout);
        cv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleChangeAvatar();
            }
        });

        // Send on the keyboard submits from the last name field, the final input.
        EditText editText = findViewById(R.id.lastname);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                boolean ret = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    handleSend();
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

        TrackingHandler.log("Signup_Create_Profile View");

        // On return from the picker, onActivityResult runs before onResume, so a newly picked
        // image is uploaded here; both values must be set.
        if (avatarMimeType != null && avatarUri != null) {
            updateUserAvatar();
        }

        // Runs on every resume, so the shown avatar follows the last upload, including after
        // recreation.
        avatarHandler.setAvatar(this, cachedAvatar);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // These keys must match the ones read in onCreate.
        savedInstanceState.putParcelable("cachedavatar", cachedAvatar);
        savedInstanceState.putParcelable("avataruri", avatarUri);
        savedInstanceState.putString("avatarmimetype", avatarMimeType);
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed pick leaves the state unchanged, and so does a result missing
        // either extra.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case DIALOG_TAKE_PICTURE:
                case DIALOG_FROM_GALLERY: {
                    String mimeType = data.getStringExtra("mimetype");
                    Uri uri = data.getParcelableExtra("uri");
                    if (mimeType != null && uri != null) {
                        avatarUri = uri;
                        avatarMimeType = mimeType;
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onListDialogClicked(String title, String tag, ListDialogItem item) {
        switch (item.action) {
            case DIALOG_TAKE_PICTURE:
                handleTakePicture();
                break;

            case DIALOG_FROM_GALLERY:
                handleFromGallery();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // A granted result opens the camera, a denial does nothing, and requestCode is not
        // checked.
        if (PermissionManager.isGranted(results)) {
            launchCamera();
        }
    }

    private void updateUserAvatar() {
        UserManager um = AppManager.getUserManager();
        um.updateUserAvatar(avatarUri, avatarMimeType);
        // The pair is cleared right after the call, so each picked image is sent once even if
        // onResume runs again.
        cachedAvatar = avatarUri;

        avatarMimeType = null;
        avatarUri = null;
    }

    private void handleChangeAvatar() {
        Resources res = getResources();

        ArrayList<ListDialogItem> items = new ArrayList<>();
        items.add(new ListDialogItem(DIALOG_TAKE_PICTURE, res.getString(R.string.app_dialog_item_take_picture)));
        items.add(new ListDialogItem(DIALOG_FROM_GALLERY, res.getString(R.string.app_dialog_item_from_gallery)));

        // The chosen item comes back through onListDialogClicked with its action.
        ListDialogFragment f = ListDialogFragment.newInstance(res.getString(R.string.app_title_change_avatar), null, items);
        f.show(getSupportFragmentManager(), "dialog");
    }

    private void handleTakePicture() {
        // A granted permission opens the camera at once; an unavailable or denied one shows an
        // error toast. A request does nothing here, and the camera may then open from
        // onRequestPermissionsResult.
        switch(PermissionManager.validate(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 0)) {
            case PermissionManager.PERMISSION_UNAVAILABLE:
            case PermissionManager.PERMISSION_DENIED:
                Toast.makeText(this, getString(R.string.app_camera_error), Toast.LENGTH_SHORT).show();
                break;

            case PermissionManager.PERMISSION_GRANTED:
                launchCamera();
                break;
        }
    }

    private void launchCamera() {
        Intent intent = new Intent(this, MediaHandlerActivity.class);
        intent.putExtra("type", MediaHandlerActivity.TYPE_CAMERA);
        startActivityForResult(intent, DIALOG_TAKE_PICTURE);
    }

    private void handleFromGallery() {
        Intent intent = new Intent(this, MediaHandlerActivity.class);
        intent.putExtra("type", MediaHandlerActivity.TYPE_GALLERY);
        startActivityForResult(intent, DIALOG_FROM_GALLERY);
    }

    private void handleSend() {
        EditText et = findViewById(R.id.firstname);
        String firstName = et.getText().toString().trim();
        // The first name is required after trimming; the last name may be empty.
        if (firstName.length() == 0) {
            showErrorDialog(R.string.app_dialog_profile_firstname);
            return;
        }

        et = findViewById(R.id.lastname);
        String lastName = et.getText().toString().trim();

        UserManager um = AppManager.getUserManager();
        // The next screen starts right after this call; nothing here checks its outcome.
        um.updateUserDetails(firstName, lastName);

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // NEW_TASK with CLEAR_TASK drops the signup screens from the back stack, so back from
        // MainActivity does not return here; finish ends this activity as well.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void setAvatar() {
        ImageView iv = findViewById(R.id.avatar);
        iv.setImageDrawable(null);

        if (cachedAvatar != null) {
            Picasso picasso = Picasso.with(this);
            picasso.load(cachedAvatar)
                    .noPlaceholder()
                    .resizeDimen(R.dimen.avatar_big_width, R.dimen.avatar_big_height)
                    .transform(new CircleTransform())
                    .centerCrop()
                    .into(iv);
        }
    }

    /**
     * Both listeners are empty, so closing or cancelling only dismisses the dialog.
     */
    private void showErrorDialog(int errMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(errMsg);
        builder.setNeutralButton(R.string.app_button_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        builder.show();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && imm.isAcceptingText()) {
            View view = getCurrentFocus();
            if (view != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }
}
