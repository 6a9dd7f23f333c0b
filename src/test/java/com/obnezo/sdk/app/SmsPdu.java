package com.obnezo.sdk.app;

import java.io.ByteArrayOutputStream;

/**
 * Builds the 3GPP SMS-DELIVER PDU of a received SMS, as the radio hands it to the system (text in
 * the GSM 7-bit alphabet, which matches ASCII for letters, digits, space and '#').
 */
final class SmsPdu {

    static byte[] deliver(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00); // no service centre address
        out.write(0x04); // SMS-DELIVER, no more messages
        String digits = from.startsWith("+") ? from.substring(1) : from;
        out.write(digits.length());
        out.write(from.startsWith("+") ? 0x91 : 0x81);
        String padded = digits.length() % 2 == 1 ? digits + "F" : digits;
        for (int i = 0; i < padded.length(); i += 2) {
            out.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        }
        out.write(0x00); // protocol identifier
        out.write(0x00); // 7-bit default alphabet
        for (int b : new int[]{0x62, 0x21, 0x61, 0x21, 0x00, 0x00, 0x00}) {
            out.write(b); // service centre time stamp
        }
        out.write(text.length());
        int acc = 0;
        int bits = 0;
        for (char ch : text.toCharArray()) {
            acc |= (ch & 0x7f) << bits;
            bits += 7;
            while (bits >= 8) {
                out.write(acc & 0xff);
                acc >>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) {
            out.write(acc & 0xff);
        }
        return out.toByteArray();
    }
}
