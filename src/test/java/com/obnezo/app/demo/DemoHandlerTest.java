/*
 * Robolectric tests check DemoHandler's canned chat data: each match's offsets must cut its own
 * word out of the message body, and one conversation's messages must have distinct ids.
 */
package com.obnezo.app.demo;

import static org.junit.Assert.assertEquals;

import com.obnezo.mw.sdk.data.MWMatch;
import com.obnezo.sdk.data.ChatMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DemoHandlerTest {

    @Test
    public void matchOffsetsCutOutTheWordsTheyName() {
        int checked = 0;
        for (ChatMessage m : DemoHandler.getChatMessages("conv5", "me")) {
            for (MWMatch match : DemoHandler.getMWMatches(m.id)) {
                // substring excludes end, so end is the index just past the word.
                assertEquals(match.match, m.body.substring(match.start, match.end));
                checked++;
            }
        }
        // Conversation conv5 holds exactly two matches in all.
        assertEquals(2, checked);
    }

    @Test
    public void theMessagesOfConversationZeroHaveTheirOwnIds() {
        Set<String> ids = new HashSet<>();
        for (ChatMessage m : DemoHandler.getChatMessages("conv0", "me")) {
            ids.add(m.id);
        }
        // A set drops repeated ids, so three entries means three different ids.
        assertEquals(3, ids.size());
    }
}
