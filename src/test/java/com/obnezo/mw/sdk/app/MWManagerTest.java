/*
 * Runs MWManager against the replacement's magic-word server, started in-process on a free port.
 * setUp clears the singletons, starts the server, writes its url into the manifest meta-data, then
 * initializes MWManager and adds the Recorder as listener. Each test registers magic words on the
 * server, calls processMessage and lets await drive the main looper until the Recorder holds the
 * result. Assertions then compare the callbacks with what the server counted and recorded, and
 * with MWStorageHandler's rows. tearDown stops the server and clears the singletons again.
 */
package com.obnezo.mw.sdk.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;

import com.obnezo.mw.sdk.data.MWMatch;
import com.obnezo.mw.sdk.data.MWMessage;
import com.obnezo.mw.sdk.storage.MWStorageHandler;
import com.obnezo.stubs.server.MagicWordServer;
import com.obnezo.stubs.server.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * MWManager against the magic-word server's replacement, started in-process.
 */
@RunWith(RobolectricTestRunner.class)
public class MWManagerTest {

    private Application app;
    private ReplacementServer server;
    private MagicWordServer mwServer;
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() throws Exception {
        // Each test has a new Application and database directory; the singletons outlive it.
        resetSingletons();
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port; getUrl then gives the address to use.
        server = new ReplacementServer(0);
        mwServer = server.getMagicWordServer();
        server.start();
        // The url must be in the meta-data before the first request;
        // unreachableServerReportsFailure sets another one after init and expects that one to be
        // used.
        setServerUrl(server.getUrl(mwServer));
        MWManager.getInstance().init(app);
        MWManager.getInstance().addListener(recorder);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        resetSingletons();
    }

    @Test
    public void twoMagicWordsAreMatchedStoredAndReported() {
        mwServer.addMagicWord("pizza", "http://mw.test/pizza");
        mwServer.addMagicWord("Rome", "http://mw.test/rome");
        // Matching ignores case, keeps the body's spelling and takes whole words only: "Pizza"
        // spans 0 to 5 and "ROME" 9 to 13 ("Pizza in " is 9 characters), while "pizzas" is not a
        // match.
        MWMessage m = new MWMessage("m1", "c1", "u1", "Pizza in ROME, not pizzas", 1);

        MWManager.getInstance().processMessage(m, 41.9, 12.5, false);
        // Waiting on finished also covers processed, which the test expects by then.
        await(() -> recorder.finished.size() == 1);

        assertEquals(1, recorder.processed.size());
        List<MWMatch> matches = recorder.processed.get(0);
        assertEquals(2, matches.size());
        assertMatch(matches.get(0), "m1", 0, 5, "Pizza", "http://mw.test/pizza");
        assertMatch(matches.get(1), "m1", 9, 13, "ROME", "http://mw.test/rome");
        // The coordinates given to processMessage reach the server with the request.
        assertArrayEquals(new double[] {41.9, 12.5}, mwServer.getLastLocation(), 0);
        // Both matches were also written to storage for this message.
        assertEquals(2, MWStorageHandler.getInstance(app).getMWMatches(m).size());
    }

    @Test
    public void processedMessageIsAnsweredFromStorage() {
        mwServer.addMagicWord("pizza", "http://mw.test/pizza");
        MWMessage m = new MWMessage("m2", "c1", "u1", "pizza tonight?", 2);
        // With -1, -1 as coordinates the server records no location, as
        // bodyWithoutMagicWordsGetsEmptyList checks.
        MWManager.getInstance().processMessage(m, -1, -1, false);
        await(() -> recorder.finished.size() == 1);

        // The second call must be answered from storage: one more processed callback, but no
        // second request and no second finished callback.
        MWManager.getInstance().processMessage(m, -1, -1, false);
        await(() -> recorder.processed.size() == 2);

        assertEquals(1, mwServer.getRequestCount());
        assertEquals(1, recorder.finished.size());
        assertMatch(recorder.processed.get(1).get(0), "m2", 0, 5, "pizza", "http://mw.test/pizza");
    }

    @Test
    public void bodyWithoutMagicWordsGetsEmptyList() {
        mwServer.addMagicWord("pizza", "http://mw.test/pizza");
        // Neither "Pizzas" nor "pizzeria" is the whole word, yet a processed callback still comes,
        // with an empty list.
        MWManager.getInstance().processMessage(new MWMessage("m3", "c1", "u1", "Pizzas, pizzeria", 3), -1, -1, false);
        await(() -> recorder.finished.size() == 1);

        assertEquals(1, recorder.processed.size());
        assertTrue(recorder.processed.get(0).isEmpty());
        assertNull(mwServer.getLastLocation());
    }

    @Test
    public void unreachableServerReportsFailure() throws Exception {
        int port;
        // The socket is closed before use, so the port was free a moment ago and most likely has
        // nothing listening; the request then fails to connect.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        setServerUrl("http://127.0.0.1:" + port + "/mw");
        MWMessage m = new MWMessage("m4", "c1", "u1", "pizza", 4);

        MWManager.getInstance().processMessage(m, -1, -1, false);
        await(() -> recorder.failed.size() == 1);

        assertEquals("m4", recorder.failedIds.get(0));
        assertEquals(MWRequestError.ERROR_NETWORK, recorder.failed.get(0).code);
        assertTrue(recorder.processed.isEmpty());
        // A failed message is not marked as processed in storage.
        assertFalse(MWStorageHandler.getInstance(app).isMWMessageProcessed(m));
    }

    private static void assertMatch(MWMatch match, String messageId, int start, int end, String text, String url) {
        assertEquals(messageId, match.messageId);
        assertEquals(start, match.start);
        assertEquals(end, match.end);
        assertEquals(text, match.match);
        assertEquals(url, match.magicWord.url);
    }

    /**
     * Runs the main looper until the condition holds; the results come from a background thread.
     */
    private static void await(BooleanSupplier condition) {
        // Ten seconds at most; the condition is checked right after idling, so a result posted to
        // the main looper is seen in the same round.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("No result in time");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Points MWManager at the url, through the manifest meta-data it reads the server url from.
     */
    private void setServerUrl(String url) {
        // This is the ApplicationInfo the package manager hands out, so changing its metaData
        // changes what MWManager reads.
        ApplicationInfo ai = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        if (ai.metaData == null) {
            ai.metaData = new Bundle();
        }
        // A later call overwrites the url, which is how a test points the manager elsewhere.
        ai.metaData.putString(MWManager.META_SERVER_URL, url);
    }

    private static void resetSingletons() throws Exception {
        // The storage singleton is closed before it is cleared, so its database is released before
        // the next test opens a new one.
        Field f = MWStorageHandler.class.getDeclaredField("instance");
        f.setAccessible(true);
        MWStorageHandler sh = (MWStorageHandler) f.get(null);
        if (sh != null) {
            sh.close();
        }
        f.set(null, null);
        f = MWManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    private static final class Recorder implements MWManagerListener {
        /**
         * One entry per callback, in the order they came; failedIds runs in step with failed.
         */
        final List<ArrayList<MWMatch>> processed = new ArrayList<>();
        final List<MWRequest> finished = new ArrayList<>();
        final List<MWRequestError> failed = new ArrayList<>();
        final List<String> failedIds = new ArrayList<>();

        @Override
        public void onMessageProcessed(String messageId, String conversationId, ArrayList<MWMatch> matches) {
            processed.add(matches);
        }

        @Override
        public void onRequestFinished(MWRequest request) {
            finished.add(request);
        }

        @Override
        public void onRequestFailed(MWRequest request, String messageId, MWRequestError error) {
            failed.add(error);
            failedIds.add(messageId);
        }
    }
}
