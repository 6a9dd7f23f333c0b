package com.obnezo.sdk.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.ExternalData;
import com.obnezo.sdk.data.NativeMessage;
import com.obnezo.sdk.data.RemoteMessage;
import com.obnezo.sdk.data.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactConnectionTest {

    private static final String ALICE = "+4915111111111";
    private static final String BOB = "+4915122222222";

    @Rule
    public ReplacementServerRule rs = new ReplacementServerRule();

    @Test
    public void blockedUsersAreKeptPerUserAndProfilesReadById() {
        OAuthData alice = rs.signUp(ALICE, "Alice");
        OAuthData bob = rs.signUp(BOB, "Bob");
        String bobId = ((User) new UserConnection(rs.url).getUser(bob).getObject("user")).id;
        ContactConnection cc = new ContactConnection(rs.url);

        assertEquals(200, cc.block(alice, bobId).type);
        assertEquals(Collections.singletonList(bobId), cc.getBlockedContacts(alice).getObject("contactids"));
        assertTrue(((List<?>) cc.getBlockedContacts(bob).getObject("contactids")).isEmpty());
        List<Contact> found = (List<Contact>) cc.getInactiveContacts(alice, Arrays.asList(bobId, "nobody")).getObject("contacts");
        assertEquals(1, found.size());
        assertEquals("Bob", found.get(0).firstName);
        assertTrue(found.get(0).blocked);

        assertEquals(200, cc.unblock(alice, bobId).type);
        assertTrue(((List<?>) cc.getBlockedContacts(alice).getObject("contactids")).isEmpty());
        assertEquals(400, cc.block(alice, "nobody").type);
    }

    @Test
    public void externalDataPushTokensRemoteReportsAndImportedSmsAreKept() {
        OAuthData alice = rs.signUp(ALICE, "Alice");
        rs.messaging.setExternalData(BOB, "bob-data");
        List<ExternalData> eds = (List<ExternalData>) new ExternalDataConnection(rs.url, "ext")
                .getExternalData(alice, Arrays.asList(ALICE, BOB)).getObject("externaldata");
        assertEquals(1, eds.size());
        assertEquals("bob-data", eds.get(0).data);
        assertEquals(-15, new ExternalDataConnection(rs.url, null).getExternalData(alice, Arrays.asList(BOB)).type);

        assertEquals(200, new PushConnection(rs.url).registerPushToken(alice, "tok", "15", null).type);
        assertEquals("tok", rs.messaging.getPushToken(ALICE, null));

        MessageConnection mc = new MessageConnection(rs.url);
        assertEquals(200, mc.confirmRemoteMessage(alice, "r1").type);
        assertEquals(200, mc.updateRemoteMessageStatus(alice, "r1", RemoteMessage.RemoteMessageStatus.DELIVERED).type);
        assertEquals("delivered", rs.messaging.getRemoteMessageStatus(ALICE, "r1"));

        List<NativeMessage> sms = new ArrayList<>(Arrays.asList(
                new NativeMessage(1, BOB, "hi", 1000, true, false),
                new NativeMessage(1, BOB, "hi back", 2000, false, false)));
        assertEquals(2, mc.uploadNativeMessages(alice, sms).getObject("stored"));
        assertEquals(0, mc.uploadNativeMessages(alice, sms).getObject("stored"));
        assertEquals(2, rs.messaging.getNativeMessageCount(ALICE));
    }
}
