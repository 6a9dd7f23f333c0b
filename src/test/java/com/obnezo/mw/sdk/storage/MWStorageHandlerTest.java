/*
 * Stores a message and two matches in MWStorageHandler and reads them back, checking the processed
 * flag and that matches belong only to their own message.
 */
package com.obnezo.mw.sdk.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obnezo.mw.sdk.data.MWMatch;
import com.obnezo.mw.sdk.data.MWMessage;
import com.obnezo.mw.sdk.data.MagicWord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MWStorageHandlerTest {

    @Test
    public void matchesAreStoredAndReadBackForTheirMessage() {
        MWStorageHandler sh = MWStorageHandler.getInstance(RuntimeEnvironment.getApplication());
        // The singleton may still hold rows from earlier use, so the test starts from empty
        // storage.
        sh.clearAll();
        MWMessage message = new MWMessage("m1", "c1", "u1", "pizza in Rome", 1);
        MWMessage other = new MWMessage("m2", "c1", "u1", "nothing", 2);
        assertFalse(sh.isMWMessageProcessed(message));

        assertTrue(sh.storeMWMessage(message));
        assertTrue(sh.storeMWMatches(Arrays.asList(
                new MWMatch("m1", 0, 5, "pizza", new MagicWord("w1", "http://mw/pizza")),
                new MWMatch("m1", 9, 13, "Rome", new MagicWord("w2", "http://mw/rome")))));

        assertTrue(sh.isMWMessageProcessed(message));
        List<MWMatch> matches = sh.getMWMatches(message);
        assertEquals(2, matches.size());
        // The order of the matches read back is not fixed, so Rome's match is picked by its start.
        MWMatch rome = matches.get(0).start == 9 ? matches.get(0) : matches.get(1);
        // The stored offsets index the body: "pizza in Rome" has "Rome" from 9 to 13.
        assertEquals("Rome", message.body.substring(rome.start, rome.end));
        assertEquals("http://mw/rome", rome.magicWord.url);
        // A message without stored matches gets an empty list.
        assertEquals(0, sh.getMWMatches(other).size());
    }
}
