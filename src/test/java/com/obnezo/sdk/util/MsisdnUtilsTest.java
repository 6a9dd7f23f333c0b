/*
 * Runs under Robolectric so that android.text.TextUtils works on the JVM, and checks MsisdnUtils
 * on one number of region DE: it is formatted to E.164, validated, and split into region and
 * national number, while a too-short number and one without a leading plus are refused.
 */
package com.obnezo.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.TextUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MsisdnUtilsTest {

    @Test
    public void aValidNumberIsFormattedAndSplitAnInvalidOneIsRefused() {
        String e164 = MsisdnUtils.formatE164("+49 151 23456789", null);
        assertEquals("+4915123456789", e164);
        assertTrue(MsisdnUtils.validateE164(e164));
        assertEquals("DE", MsisdnUtils.getRegionCode(e164, null));
        assertEquals("15123456789", MsisdnUtils.getNationalNumber(e164, "DE"));

        assertTrue(TextUtils.isEmpty(MsisdnUtils.formatE164("+49 12", null)));
        assertFalse(MsisdnUtils.validateE164("015123456789"));
        assertFalse(MsisdnUtils.validateE164("+4912"));
    }
}
