package com.obnezo.sdk.server;

import static org.junit.Assert.assertEquals;

import com.obnezo.stubs.server.ReplacementServer;
import com.obnezo.stubs.server.ServerPart;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The codes the handlers branch on when no usable answer comes.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerConnectionTest {

    @Test
    public void noServerIsMinus11AndABadBodyIsMinus12() throws Exception {
        ReplacementServer server = new ReplacementServer(0);
        server.addPart(new ServerPart("/bad") {
            @Override
            protected Reply serve(Request req) {
                return new Reply(200, "text/plain", "<html>not json</html>".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        int port = server.getPort();
        OAuthData data = new OAuthData("k", "token");
        try {
            ResponseData resp = new UserConnection("http://127.0.0.1:" + port + "/bad").getUser(data);
            assertEquals(-12, resp.type);
            resp = new ConversationConnection("http://127.0.0.1:" + port + "/bad").getConversations(data, 0, -1, 100, 0);
            assertEquals(-12, resp.type);
        } finally {
            server.stop();
        }
        // Nothing listens on the port any more.
        assertEquals(-11, new UserConnection("http://127.0.0.1:" + port + "/idtm").getUser(data).type);
        assertEquals(-11, new MessageConnection("http://127.0.0.1:" + port + "/idtm")
                .getMessages(data, "c", true, -1, -1, 50).type);
    }
}
