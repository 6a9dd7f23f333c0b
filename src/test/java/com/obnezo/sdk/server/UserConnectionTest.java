package com.obnezo.sdk.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obnezo.sdk.data.ConfirmData;
import com.obnezo.sdk.data.User;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserConnectionTest {

    private static final String ALICE = "+4915111111111";

    @Rule
    public ReplacementServerRule rs = new ReplacementServerRule();

    @Test
    public void signupWithTheServersCodeGivesATokenAndTheUserReadsBack() {
        UserConnection uc = new UserConnection(rs.url);
        OAuthData data = new OAuthData(ReplacementServerRule.CONSUMER_KEY, null);
        assertFalse(uc.userExists(data, ALICE).getBoolean("exists"));

        ResponseData resp = uc.signupRequestCode(data, ALICE, "secret", null);
        assertEquals(200, resp.type);
        ConfirmData cd = (ConfirmData) resp.getObject("confirmdata");
        assertEquals(ConfirmData.ConfirmStatus.PENDING, cd.confirmStatus);
        assertEquals(ConfirmData.ConfirmType.SIGNUP, cd.confirmType);

        resp = uc.confirmCode(data, ALICE, null, rs.messaging.getVerificationCode(ALICE));
        assertEquals(200, resp.type);
        data.setToken(resp.getString("access_token"));
        assertEquals(200, uc.updateUser(data, "Alice", "A").type);

        resp = uc.getUser(data);
        assertEquals(200, resp.type);
        User user = (User) resp.getObject("user");
        assertEquals(ALICE, user.mobileNumber);
        assertEquals("Alice", user.firstName);
        assertTrue(uc.userExists(data, ALICE).getBoolean("exists"));

        // The password given at signup logs in again.
        assertEquals(200, uc.login(new OAuthData("k", null), ALICE, "secret", null).type);
    }

    @Test
    public void aWrongCodeAWrongPasswordAndAnUnknownNumberAreRefused() {
        UserConnection uc = new UserConnection(rs.url);
        OAuthData data = new OAuthData(ReplacementServerRule.CONSUMER_KEY, null);
        uc.signupRequestCode(data, ALICE, "secret", null);
        String code = rs.messaging.getVerificationCode(ALICE);

        ResponseData resp = uc.confirmCode(data, ALICE, null, code.equals("000000") ? "111111" : "000000");
        assertEquals(400, resp.type);
        assertEquals("invalid_verification_code", resp.serverError.error);
        assertFalse(resp.serverError.isAuthError());
        assertEquals(200, uc.confirmCode(data, ALICE, null, code).type);

        resp = uc.login(data, ALICE, "wrong", null);
        assertEquals(400, resp.type);
        assertEquals("wrong_password", resp.serverError.error);
        resp = uc.login(data, "+4915199999999", "secret", null);
        assertEquals("unknown_msisdn", resp.serverError.error);

        // A reset makes a new code; the new password works after confirming it.
        assertEquals(200, uc.resetPasswordRequest(ALICE, "newsecret").type);
        assertEquals(200, uc.confirmCode(data, ALICE, "newsecret", rs.messaging.getVerificationCode(ALICE)).type);
        assertEquals(200, uc.login(data, ALICE, "newsecret", null).type);
    }

    @Test
    public void aTwoCharacterPasswordIsRefusedWithoutARequest() {
        // Nothing listens on port 1, so any request would end in -11.
        UserConnection uc = new UserConnection("http://127.0.0.1:1/idtm");
        assertEquals(-15, uc.login(new OAuthData("k", null), ALICE, "ab", null).type);
        assertEquals(-14, uc.getUser(new OAuthData("k", null)).type);
    }

    @Test
    public void anUnknownOrLoggedOutTokenIsAnAuthError() {
        UserConnection uc = new UserConnection(rs.url);
        ResponseData resp = uc.getUser(new OAuthData("k", "no-such-token"));
        assertEquals(400, resp.type);
        assertTrue(resp.serverError.isAuthError());

        OAuthData data = rs.signUp(ALICE, "Alice");
        assertEquals(200, uc.logout(data, null).type);
        resp = uc.getUser(data);
        assertEquals(400, resp.type);
        assertTrue(resp.serverError.isAuthError());
    }
}
