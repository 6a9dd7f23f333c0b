package com.obnezo.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

import com.obnezo.app.util.MediaHandler;
import com.obnezo.app.youtube.YoutubeEntry;
import com.obnezo.sdk.app.AppManager;
import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.app.ConversationListener;
import com.obnezo.sdk.app.ConversationManager;
import com.obnezo.sdk.app.RequestError;
import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.Conversation;
import com.obnezo.sdk.data.MessageAttachment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Attachment sending activity <br>
 * <br>
 * This activity is used to allow attachments to send using the ConversationManager
 * <br><br>
 * Pass in the conversation Id and then set the type using one of the TYPE values from the intent.<br>
 * @see com.obnezo.app.SendAttachmentFragmentParent
 */
public class SendAttachmentActivity extends AppCompatActivity implements SendAttachmentFragmentParent,
        ConversationListener
{
    public static final String TAG = "app_SendAttachmentActivity";
    private static final String FRAGMENT_YOUTUBE_VIDEO_TAG = "youtube_videos";
    private static final String FRAGMENT_YOUTUBE_MUSIC_TAG = "youtube_music";
    private static final String FRAGMENT_PLACES_TAG = "places";

    public static final int TYPE_DEVICE_PICTURE = 0;
    public static final int TYPE_DEVICE_VIDEO = 1;
    public static final int TYPE_DEVICE_GALLERY = 2;
    public static final int TYPE_YOUTUBE_MUSIC = 3;
    public static final int TYPE_YOUTUBE_VIDEO = 4;
    public static final int TYPE_PLACE = 5;

    private CopyTask copyTask;
    private String conversationId;
    /**
     * Set only by the video path and kept across recreation for use after the copy.
     */
    private String mimeType;
    private int type;
    /**
     * Pending send, kept across recreation so onCreate can check its status.
     */
    private AppRequest request;
    private boolean paused;
    /**
     * Temporary camera file. It is deleted when a capture is not sent, and cleared without
     * deletion once the send finishes or fails.
     */
    private Uri attachmentUri;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AppManager.getInstance().init(getApplicationContext());
        if (savedInstanceState != null && savedInstanceState.containsKey("conversationid"))
        {
            conversationId = savedInstanceState.getString("conversationid");
            type = savedInstanceState.getInt("type");
            attachmentUri = savedInstanceState.getParcelable("uri");
            request = savedInstanceState.getParcelable("request");
            mimeType = savedInstanceState.getString("mimetype");
        }
        else
        {
            Intent intent = getIntent();
            conversationId = intent.getStringExtra("conversationid");
            type = intent.getIntExtra("type", TYPE_DEVICE_PICTURE);
        }
        setContentView(R.layout.sendattachment_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.back_arrow);

        setSupportActionBar(toolbar);
        // Restore order matters. A saved request is checked first and may finish the activity. A
        // saved attachmentUri means a camera capture was already started, so nothing is
        // relaunched. Otherwise the picker or fragment for the type is opened again.
        if (request != null)
        {
            handleRequest(request);
        }
        else if (attachmentUri == null)
        {
            setAttachment(type);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("conversationid", conversationId);
        savedInstanceState.putString("mimetype", mimeType);
        savedInstanceState.putInt("type", type);
        savedInstanceState.putParcelable("uri", attachmentUri);
        savedInstanceState.putParcelable("request", request);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        paused = false;
        ConversationManager cm = AppManager.getConversationManager();
        cm.addListener(this);
        // A send that ended while paused is no longer pending, and the activity finishes.
        if (request != null)
        {
            handleRequest(request);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        paused = true;
        // The pending request is kept, so that onResume, or onCreate after recreation, sees how it
        // ended.
        ConversationManager cm = AppManager.getConversationManager();
        cm.removeListener(this);
        if (copyTask != null)
        {
            // A cancelled task runs onCancelled instead of onPostExecute, so no send starts from a
            // copy interrupted by a pause.
            copyTask.cancel(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        boolean sent = false;

        // The request code is the TYPE constant passed to startActivityForResult, so only the
        // three device types return here. Any other code leaves sent false and the activity
        // finishes.
        switch (requestCode)
        {
            case TYPE_DEVICE_PICTURE:
                sent = handleDevicePictureResult(resultCode);
                break;
            case TYPE_DEVICE_VIDEO:
                sent = handleDeviceVideoResult(resultCode, data);
                break;
            case TYPE_DEVICE_GALLERY:
                sent = handleDeviceGalleryResult(resultCode, data);
                break;
        }

        // This also covers the user cancelling the camera or gallery.
        if (!sent) /** If an attachment didnt send, then quit */
        {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean val;
        switch (item.getItemId())
        {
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


    /**
     * Image returned from the camera. Attempt to send it. Image file was set in the handleDevicePicture() method moments ago.
     *
     * @param resultCode Result from the picture camera
     * @return true If an attachment was sent, false otherwise.
     */
    private boolean handleDevicePictureResult(int resultCode)
    {
        boolean sent = false;

        // After a process restart, attachmentUri comes from the saved state, not from
        // handleDevicePicture.
        if (conversationId != null && attachmentUri != null) /** Should have been setup in handleDevicePicture */
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // This local mime type shadows the field, and the picture path never stores it.
                String mimeType = MediaHandler.getMimeType(attachmentUri, this);
                if (mimeType != null)
                {
                    sent = true;
                    // The file is added to the gallery before sending. On success attachmentUri is
                    // cleared rather than deleted, so the gallery entry keeps its file.
                    MediaHandler.addUriToGallery(this, attachmentUri);
                    ConversationManager cm = AppManager.getConversationManager();
                    request = cm.sendDataAttachment(conversationId, mimeType, attachmentUri);
                }
            }

            if (!sent) /** If not sent then delete the temp uri file that was created in MediaHandler */
            {
                deleteTempFile(attachmentUri);
            }
        }
        return sent;
    }

    /**
     * Video from the video camera. Attempt to send it. Video file location is set in handleDeviceVideo() method.
     *
     * @param resultCode Result of the video camera activity
     * @param intent Intent result from the video camera
     * @return true if an attachment will be send, false otherwise.
     */
    private boolean handleDeviceVideoResult(int resultCode, Intent intent)
    {
        boolean sent = false;

        if (conversationId == null || attachmentUri == null) /** Should have been setup in handleDeviceVideo */
        {
            deleteTempFile(attachmentUri);
        }
        else
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // Stored in the field, unlike the picture path, because handleCopyTaskResult needs
                // it after the asynchronous copy ends.
                mimeType = MediaHandler.getMimeType(attachmentUri, this);
                if (mimeType != null)
                {
                    sent = true;
                    // The camera intent carries both ends of the copy: its data is the recorded
                    // video and the "uri" extra is the destination. CopyTask receives it as its
                    // single parameter. A camera that returns no intent gets an empty one, so the
                    // copy fails and shows its error.
                    if (intent == null)
                    {
                        intent = new Intent();
                    }
                    intent.putExtra("uri", attachmentUri);
                    copyTask = new CopyTask();

                    // From Honeycomb on, execute() runs tasks one at a time on a shared serial
                    // executor. The thread pool lets the copy run without waiting behind other
                    // tasks.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    {
                        copyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, intent);
                    }
                    else
                    {
                        copyTask.execute(intent);
                    }
                }
            }

            if (!sent) /** If not sent then delete the temp uri file that was created in MediaHandler */
            {
                deleteTempFile(attachmentUri);
            }
        }
        return sent;
    }

    /** Delete the preview file associated with the Uri */
    private void deleteTempFile(Uri uri)
    {
        // A null uri is a no-op, so callers may pass attachmentUri unchecked.
        if (uri != null)
        {
            MediaHandler mh = MediaHandler.getInstance(this);
            mh.deleteAttachmentUri(uri);
        }
    }

    /**
     * Image selected from the gallery. Attempt to send it.
     * @param resultCode Result resulted from the gallery activity.
     * @param data Intent data resulted from the gallery activity
     * @return true If an attachment wil be sent, false otherwise.
     */
    private boolean handleDeviceGalleryResult(int resultCode, Intent data)
    {
        boolean sent = false;

        if (conversationId != null)
        {
            if (resultCode == Activity.RESULT_OK && data != null && conversationId != null)
            {
                Uri uri = data.getData();
                if (MediaHandler.isMediaProviderSupported(this)) /** Collect the persistent permission for the document uri */
                {
                    /** Keep the granted read/write access to the uri */
                    int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    getContentResolver().takePersistableUriPermission(uri, takeFlags);
                }

                String mimeType = MediaHandler.getMimeType(uri, this);
                if (mimeType != null)
                {
                    sent = true;
                    ConversationManager cm = AppManager.getConversationManager();
                    request = cm.sendDataAttachment(conversationId, mimeType, uri);
                }
            }
        }
        return sent;
    }

    /**
     * Set our attachmentUri and then start the corresponding activity, Camera App, Gallery, YouTube
     * @param type One of the device-types from the SendAttachmentActivity constants
     */
    private void setAttachment(int type)
    {
        switch (type)
        {
            case TYPE_DEVICE_PICTURE:
                handleDevicePicture();
                break;
            case TYPE_DEVICE_VIDEO:
                handleDeviceVideo();
                break;
            case TYPE_DEVICE_GALLERY:
                handleDeviceGallery();
                break;
            case TYPE_YOUTUBE_MUSIC:
                handleYoutubeMusic();
                break;
            case TYPE_YOUTUBE_VIDEO:
                handleYoutubeVideo();
                break;
            case TYPE_PLACE:
                handlePlace();
                break;
        }
    }

    /**
     * Finishes the activity if a previously sent attachment request is no longer pending.
     * @param request A request result summary that was returned from a previous call to send attachment
     */
    private void handleRequest(AppRequest request)
    {
        ConversationManager cm = AppManager.getConversationManager();
        // Any other status leaves the activity open without relaunching a picker.
        int status = cm.getRequestStatus(request.id);
        switch (status)
        {
            case AppRequest.STATUS_MISSING:
            case AppRequest.STATUS_FINISHED:
            case AppRequest.STATUS_FAILED:
                finish();
                break;
        }
    }

    /** Take a picture and then attach to the conversation */
    private void handleDevicePicture()
    {
        MediaHandler mh = MediaHandler.getInstance(this);
        Uri uri = mh.getNewImageUri();
        if (uri == null)
        {
            // Closing or cancelling this dialog finishes the activity.
            showErrorDialog(R.string.app_dialog_err_attachment_picture, null);
            return;
        }
        else
        {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (intent.resolveActivity(getPackageManager()) != null)
            {
                // Stored only once a camera app exists. A later onCreate then treats a non-null
                // attachmentUri as a capture in progress.
                attachmentUri = uri;

                /** The camera writes the picture to the new temp uri */
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                startActivityForResult(intent, TYPE_DEVICE_PICTURE);
            }
            else
            {
                return; /** If can't resolve then don't finish activity. Let the button menu remain */
            }
        }
    }

    /** Record a video on the device, using the camera */
    private void handleDeviceVideo()
    {
        MediaHandler mh = MediaHandler.getInstance(this);
        Uri uri = mh.getNewVideoUri();
        if (uri == null)
        {
            showErrorDialog(R.string.app_dialog_err_attachment_video, null);
            return;
        }
        else
        {
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            if (intent.resolveActivity(getPackageManager()) != null)
            {
                attachmentUri = uri;
                // Quality 1 asks the recorder for high quality, and the duration limit is 20
                // seconds. No EXTRA_OUTPUT is set, so the recorder returns its own file in the
                // result data. CopyTask then copies that file to attachmentUri.
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 20);
                startActivityForResult(intent, TYPE_DEVICE_VIDEO);
            }
            else
            {
                return; /** If can't resolve then don't finish activity. Let the button menu remain */
            }
        }
    }

    /** Handle URI from the media store */
    @SuppressLint("NewApi")
    private void handleDeviceGallery()
    {
        if (MediaHandler.isMediaProviderSupported(this)) /** Open a document through the document provider */
        {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            // Without this flag the returned grant cannot be made persistable in
            // handleDeviceGalleryResult.
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(intent, TYPE_DEVICE_GALLERY);
        }
        else
        {
            // Fallback when the document provider is not supported: a plain pick from the external
            // image store, with no persistable grant.
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(intent, TYPE_DEVICE_GALLERY);
        }
    }

    /** Handle selecting music from YouTube */
    private void handleYoutubeMusic()
    {
        getSupportActionBar().setTitle(getString(R.string.app_title_youtube_music));
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // An existing fragment with this tag, for example one restored after recreation, is reused
        // with its state. Arguments are set only on a new instance.
        Fragment fragment = fm.findFragmentByTag(FRAGMENT_YOUTUBE_MUSIC_TAG);
        if (fragment == null)
        {
            fragment = new YoutubeFragment();
            Bundle b = new Bundle();
            b.putSerializable("video_type", YoutubeFragment.VideoType.MUSIC);
            fragment.setArguments(b);
        }
        // The tag given here is what findFragmentByTag looks up next time.
        ft.replace(R.id.fragment_container, fragment, FRAGMENT_YOUTUBE_MUSIC_TAG);
        ft.commit();
    }

    /** Handle choosing a Youtube video */
    private void handleYoutubeVideo()
    {
        getSupportActionBar().setTitle(getString(R.string.app_title_youtube_videos));
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = fm.findFragmentByTag(FRAGMENT_YOUTUBE_VIDEO_TAG);
        if (fragment == null)
        {
            fragment = new YoutubeFragment();
            Bundle b = new Bundle();
            b.putSerializable("video_type", YoutubeFragment.VideoType.VIDEO);
            fragment.setArguments(b);
        }
        ft.replace(R.id.fragment_container, fragment, FRAGMENT_YOUTUBE_VIDEO_TAG);
        ft.commit();
    }

    private void handlePlace()
    {
        getSupportActionBar().setTitle(getString(R.string.app_title_places));
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = fm.findFragmentByTag(FRAGMENT_PLACES_TAG);
        if (fragment == null)
        {
            fragment = new PlacesFragment();
        }
        ft.replace(R.id.fragment_container, fragment, FRAGMENT_PLACES_TAG);
        ft.commit();
    }

    @Override
    public void sendYoutubeAttachment(YoutubeEntry entry)
    {
        if (entry != null && conversationId != null)
        {
            ConversationManager cm = AppManager.getConversationManager();
            // Music and video entries are both sent with the mime type "video/mp4".
            request = cm.sendReferenceAttachment(conversationId, "video/mp4", entry.url, entry.hQThumbnailUrl, MessageAttachment.ReferenceSource.YOUTUBE);
        }
    }

    @Override
    public void sendPlaceAttachment(String placeId)
    {
        ConversationManager cm = AppManager.getConversationManager();
        if (placeId != null && conversationId != null)
        {
            request = cm.sendPlaceAttachment(conversationId, placeId);
        }
    }

    @Override
    public void onConversationRequestFinished(AppRequest request, Bundle values)
    {
        // Requests are matched by id. Results that arrive while paused are ignored here; onResume
        // then finds the request no longer pending.
        if (!paused && this.request != null && this.request.id == request.id)
        {
            attachmentUri = null; /** Don't remove this file as the gallery will be pointing to it */
            this.request = null;
            finish();
        }
    }

    @Override
    public void onConversationRequestFailed(AppRequest request, RequestError error)
    {
        // A failure is acted on only while not paused and when MainActivity.checkLoggedOut returns
        // false. This check matches with equals rather than by id.
        if (!paused && !MainActivity.checkLoggedOut(this))
        {
            if (request.equals(this.request))
            {
                attachmentUri = null;
                this.request = null;
                finish();
            }
        }
    }

    @Override
    public void onConversationStored(Conversation conversation)
    {

    }

    @Override
    public void onConversationDeleted(String conversationId)
    {

    }

    @Override
    public void onMessagesStored(String conversationId, List<ChatMessage> messages)
    {

    }

    @Override
    public void onMessagesDeleted(List<String> messageIds)
    {

    }

    @Override
    public void onMessageReplaced(String tmpId, ChatMessage newMessage)
    {

    }

    @Override
    public void onMessageStateChanged(String conversationId, String messageId, ChatMessage.ChatMessageStatus newState)
    {

    }

    private void showErrorDialog(int errMsg, String param)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String msg = getString(errMsg);
        if (param != null)
        {
            // The message resource is used as a format string only when a parameter is given.
            msg = String.format(msg, param);
        }
        builder.setMessage(msg);
        builder.setNeutralButton(R.string.app_button_close, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Both the close button and cancelling end the activity, so every error dialog
                // leads to finish.
                finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                finish();
            }
        });
        builder.show();
    }

    /** Called by CopyTask after a video from the video camera has been copied to the attachment uri */
    private void handleCopyTaskResult(boolean copied)
    {
        if (conversationId == null || attachmentUri == null || mimeType == null)
        {
            deleteTempFile(attachmentUri);
        }

        if (!copied)
        {
            deleteTempFile(attachmentUri);
            showErrorDialog(R.string.app_dialog_err_attachment_video_copy, null);
        }
        else
        {
            // As in the picture path, the gallery gets the file before the send starts.
            MediaHandler.addUriToGallery(this, attachmentUri);
            ConversationManager cm = AppManager.getConversationManager();
            request = cm.sendDataAttachment(conversationId, mimeType, attachmentUri);
        }
    }

    private class CopyTask extends AsyncTask<Intent, Void, Boolean>
    {
        @Override
        protected void onPostExecute(Boolean val)
        {
            // This runs on the main thread, so calling back into the activity is allowed here.
            handleCopyTaskResult(val);
            copyTask = null;
        }

        @Override
        protected void onCancelled()
        {
            // Reached after onPause cancels the task. No result is handled and nothing is sent.
            copyTask = null;
        }

        @Override
        protected void onPreExecute()
        {

        }

        @Override
        protected Boolean doInBackground(Intent... params)
        {
            Intent intent = params[0];
            Uri uri = intent.getParcelableExtra("uri");
            return copyVideoFile(intent, uri);
        }
    }

    /** Copy the recorded video from the intent data to the given uri
     * @param intent Intent result from the video camera. Its data points to the recorded video
     * @param uri Destination of the copy */
    private boolean copyVideoFile(Intent intent, Uri uri)
    {
        boolean val = false;
        // Null camera data makes the copy fail, which shows the copy error dialog.
        if (intent == null || intent.getData() == null || uri == null)
        {
            Log.w(TAG, "Intent, Data or Uri is null copyVideoFile");
            return val;
        }

        // Data is copied in 1 KB chunks.
        byte[] buf = new byte[1024];
        BufferedInputStream in = null;
        BufferedOutputStream out = null;

        try
        {
            // The source is opened read-only. A null descriptor leaves val false.
            AssetFileDescriptor videoAsset = getContentResolver().openAssetFileDescriptor(intent.getData(), "r");
            if (videoAsset != null)
            {
                in = new BufferedInputStream(videoAsset.createInputStream());
                // The destination uri's path is used as a local file path, so this works only for
                // file uris.
                File fileOut = new File(uri.getPath());
                out = new BufferedOutputStream(new FileOutputStream(fileOut));

                int read = 0;
                // read returns -1 at end of stream, which ends the loop.
                while ((read = in.read(buf)) > 0)
                {
                    out.write(buf, 0, read);
                }
                // Success is recorded only after a full copy and flush. A failure partway leaves
                // val false.
                out.flush();
                val = true;
            }
        }
        catch (OutOfMemoryError e)
        {
            Log.w(TAG, e);
        }
        catch (IOException ex)
        {
            Log.w(TAG, ex);
        }
        catch (SecurityException ex)
        {
            Log.w(TAG, ex);
        }
        finally
        {
            // Close errors are ignored. The result was already decided and the output was flushed
            // before val became true.
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                }
            }

            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException e)
                {
                }
            }
        }
        return val;
    }
}
