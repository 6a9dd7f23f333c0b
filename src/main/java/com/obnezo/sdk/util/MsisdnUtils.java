package com.obnezo.sdk.util;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.util.Locale;

/**
 * Static helpers for mobile numbers (MSISDNs), based on libphonenumber. Region codes are ISO 3166-1
 * two-letter codes in either case ("nl" or "NL").
 */
public final class MsisdnUtils {

    private MsisdnUtils() {
    }


    /**
     * Format a number to E.164, e.g. "+31612345678".
     *
     * @param number        - the number, in national or international format
     * @param defaultRegion - the region of a number in national format; with null the number must
     *                      carry its country code. A number without '+' is then read as an
     *                      international number, so "31612345678" gives "+31612345678".
     * @return the E.164 number, or an empty string when the number cannot be parsed or is not a
     * valid number
     */
    public static String formatE164(String number, String defaultRegion) {
        PhoneNumber pn = parse(number, defaultRegion);
        if (pn == null || !getUtil().isValidNumber(pn)) {
            return "";
        }
        return getUtil().format(pn, PhoneNumberUtil.PhoneNumberFormat.E164);
    }


    /**
     * Get the region a number belongs to.
     *
     * @param number        - the number, in national or international format
     * @param defaultRegion - the region of a number in national format; null if the number carries
     *                      its country code
     * @return the upper case ISO region code, e.g. "NL", or null when the number cannot be parsed
     * or belongs to no single region
     */
    public static String getRegionCode(String number, String defaultRegion) {
        PhoneNumber pn = parse(number, defaultRegion);
        if (pn == null) {
            return null;
        }
        String region = getUtil().getRegionCodeForNumber(pn);
        // "001" is returned for non-geographical numbers and "ZZ" for unknown regions
        if (region == null || PhoneNumberUtil.REGION_CODE_FOR_NON_GEO_ENTITY.equals(region)
                || "ZZ".equals(region)) {
            return null;
        }
        return region;
    }


    /**
     * Get the national significant number, the number without country code and national prefix.
     * For example "+31 6 12345678" and "06 12345678" (region "NL") both give "612345678".
     *
     * @param number    - the number, in national or international format
     * @param regionIso - the region of a number in national format; null if the number carries its
     *                  country code
     * @return the national significant number, or null when the number cannot be parsed
     */
    public static String getNationalNumber(String number, String regionIso) {
        PhoneNumber pn = parse(number, regionIso);
        if (pn == null) {
            return null;
        }
        return getUtil().getNationalSignificantNumber(pn);
    }


    /**
     * @param number - the number
     * @return true if the number is a valid number already in E.164 format, e.g. "+31612345678"
     */
    public static boolean validateE164(String number) {
        if (number == null || !number.startsWith("+")) {
            return false;
        }
        PhoneNumber pn = parse(number, null);
        if (pn == null || !getUtil().isValidNumber(pn)) {
            return false;
        }
        return number.equals(getUtil().format(pn, PhoneNumberUtil.PhoneNumberFormat.E164));
    }


    private static PhoneNumberUtil getUtil() {
        return PhoneNumberUtil.getInstance();
    }


    /**
     * Parse a number. Without a known region a number lacking '+' is tried with a '+' in front.
     * Failures are not logged, as address book scans parse many unusable numbers.
     *
     * @return the parsed number, or null if it cannot be parsed
     */
    private static PhoneNumber parse(String number, String region) {
        if (number == null) {
            return null;
        }
        String nr = number.trim();
        if (nr.length() == 0) {
            return null;
        }

        String rc = (region == null || region.trim().length() == 0)
                ? null
                : region.trim().toUpperCase(Locale.ROOT);
        boolean knownRegion = rc != null && getUtil().getSupportedRegions().contains(rc);

        try {
            return getUtil().parse(nr, knownRegion ? rc : null);
        } catch (NumberParseException e) {
            if (!knownRegion && e.getErrorType() == NumberParseException.ErrorType.INVALID_COUNTRY_CODE
                    && !nr.startsWith("+")) {
                try {
                    return getUtil().parse("+" + nr, null);
                } catch (NumberParseException e2) {
                    return null;
                }
            }
            return null;
        }
    }
}
