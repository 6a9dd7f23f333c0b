package com.obnezo.sdk.server;

import static org.junit.Assert.assertEquals;

import com.obnezo.stubs.server.MessagingServer;
import com.obnezo.stubs.server.ReplacementServer;

import org.junit.rules.ExternalResource;

/**
 * Starts the replacement server on a free port for each test and signs users up through the
 * connection classes.
 */
public class ReplacementServerRule extends ExternalResource {

    public static final String CONSUMER_KEY = "test-consumer-key";

    public ReplacementServer server;
    public MessagingServer messaging;
    public String url;

    @Override
    protected void before() throws Throwable {
        server = new ReplacementServer(0);
        server.start();
        messaging = server.getMessagingServer();
        url = "http://127.0.0.1:" + server.getPort() + MessagingServer.ROOT;
    }

    @Override
    protected void after() {
        server.stop();
    }

    /**
     * Signs a number up with the code the server made, names the user and returns its login.
     */
    public OAuthData signUp(String msisdn, String firstName) {
        UserConnection uc = new UserConnection(url);
        OAuthData data = new OAuthData(CONSUMER_KEY, null);
        assertEquals(200, uc.signupRequestCode(data, msisdn, "secret", null).type);
        ResponseData resp = uc.confirmCode(data, msisdn, null, messaging.getVerificationCode(msisdn));
        assertEquals(200, resp.type);
        data.setToken(resp.getString("access_token"));
        assertEquals(200, uc.updateUser(data, firstName, null).type);
        return data;
    }
}
