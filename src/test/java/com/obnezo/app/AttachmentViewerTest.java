/*
 * Opens the image, video and place viewers directly with the intent extras a chat row passes them
 * and checks what each one shows, against the replacement servers that SdkTestHelper starts. Every
 * test builds its intent with viewer(), so each viewer gets the title "Bob". The image test first
 * uploads a real PNG as Bob and then runs the main looper until loading ends. The video test calls
 * the player's prepared callback by hand. The place test waits for details from the places server
 * whose address setUp stores.
 */
package com.obnezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.obnezo.sdk.SdkTestHelper;
import com.obnezo.sdk.server.OAuthData;
import com.obnezo.sdk.server.ResponseData;
import com.obnezo.sdk.server.SystemConnection;
import com.obnezo.stubs.server.Png;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;

/**
 * The attachment viewers, opened with the extras the chat rows give them, against the
 * replacement servers.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentViewerTest {

    /**
     * Fresh per test: created in setUp and closed in tearDown, so no server or app state carries
     * over between tests.
     */
    private SdkTestHelper sdk;

    @Before
    public void setUp() throws Exception {
        sdk = new SdkTestHelper();
        // The address is stored under the meta-data key before any test builds an activity, so the
        // place viewer built later can find it.
        sdk.setMetaData("places_server_url", sdk.server.getUrl(sdk.server.getPlacesServer()));
    }

    @After
    public void tearDown() {
        sdk.close();
    }

    /**
     * The intent is explicit by package and class name and always adds the title "Bob", which is
     * why each test expects "Bob" as the activity title.
     */
    private static Intent viewer(Class<?> c, String key, String value) {
        return new Intent().setClassName("com.obnezo.app", c.getName()).putExtra(key, value).putExtra("title", "Bob");
    }

    @Test
    public void anImageIsShownFromItsUrl() throws Exception {
        // An image Bob's app uploaded, as an image attachment's url names it.
        OAuthData bob = sdk.signUpOther("+4915122222222", "Bob");
        SystemConnection sc = new SystemConnection(sdk.server.getUrl(sdk.server.getMessagingServer()));
        // Asks for an upload slot as Bob, then puts a 64 by 48 PNG there; the object_url from the
        // same answer is what an image attachment would name.
        ResponseData upload = SdkTestHelper.check(sc.uploadUrl(bob, "png", "image/png"));
        SdkTestHelper.check(sc.uploadFile(bob, upload.getString("upload_url"), "image/png", Png.solid(64, 48, 0x283593)));
        String url = upload.getString("object_url");

        final ImageActivity activity = Robolectric.buildActivity(ImageActivity.class,
                viewer(ImageActivity.class, "url", url)).setup().get();
        assertEquals("Bob", activity.getTitle().toString());
        final ImageView image = (ImageView) activity.findViewById(R.id.image);
        // Picasso hands decoded images to the screen in batches, 200 ms after the first: the
        // clock has to move on for it.
        sdk.waitFor(() -> {
            // Each poll moves the looper clock 250 ms, so the loop cannot spin without time
            // passing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return activity.findViewById(R.id.progressbar).getVisibility() == View.GONE;
        });

        // The error view stays hidden and the bitmap keeps the uploaded 64 by 48 size, which shows
        // the picture really came from the upload.
        assertEquals(View.GONE, activity.findViewById(R.id.image_error).getVisibility());
        Drawable d = image.getDrawable();
        assertTrue(String.valueOf(d), d instanceof BitmapDrawable);
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        assertEquals(64, b.getWidth());
        assertEquals(48, b.getHeight());
    }

    @Test
    public void aVideoIsPlayedFromItsUrl() {
        // Nothing is uploaded: the test only checks the URI handed to the VideoView and the
        // shadow's state, not any content.
        String url = sdk.server.getUrl(sdk.server.getMessagingServer()) + "/system/object/clip.mp4";
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class,
                viewer(VideoActivity.class, "url", url)).setup().get();
        assertEquals("Bob", activity.getTitle().toString());

        ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.video));
        assertEquals(url, video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        View progress = activity.findViewById(R.id.progressbar);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The player passed is null, so this passes only if the prepared listener hides the
        // progress bar without using its argument.
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void aPlaceShowsItsDetailsFromThePlacesService() throws Exception {
        // The reference id is looked up on the replacement places server, and the expected name,
        // address and website below are the details it returns for it.
        final PlaceDetailActivity activity = Robolectric.buildActivity(PlaceDetailActivity.class,
                viewer(PlaceDetailActivity.class, "reference_id", "hamburg-elbphilharmonie")).setup().get();
        final TextView name = (TextView) activity.findViewById(R.id.place_name);
        // The name becomes visible once the details arrive, so the test waits for that rather than
        // for a fixed time.
        sdk.waitFor(() -> name.getVisibility() == View.VISIBLE);

        assertEquals("Elbphilharmonie", name.getText().toString());
        assertEquals("Platz der Deutschen Einheit 1, 20457 Hamburg",
                ((TextView) activity.findViewById(R.id.place_address)).getText().toString());
        assertEquals("https://www.elbphilharmonie.de",
                ((TextView) activity.findViewById(R.id.place_website)).getText().toString());
        // The phone row is expected hidden while the map button shows.
        assertEquals(View.GONE, activity.findViewById(R.id.place_phone).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_map).getVisibility());
    }
}
