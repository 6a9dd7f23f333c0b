package com.obnezo.sdk.util;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Encrypts and decrypts short strings (passwords, tokens) for storage in SharedPreferences, with
 * DES in CBC mode and PKCS5 padding. The key is made from the first 8 bytes of the UTF-8 key string;
 * the IV is fixed and derived from the key string (the first 8 bytes of its SHA-256 digest), so
 * equal input gives equal output. Cipher texts are Base64 strings.
 * <p>
 * No security provider is named: the platform picks the one that supports DES (SunJCE on a JVM,
 * the Bouncy Castle based provider on Android). This class only obscures the stored values, since
 * the key ships with the application.
 */
public final class EncryptionHandler {
    private static final String TAG = "idtm_EncryptionHandler";

    private static final String KEY_ALGORITHM = "DES";
    private static final String TRANSFORMATION = "DES/CBC/PKCS5Padding";
    private static final String IV_DIGEST = "SHA-256";

    private final SecretKey secretKey;
    private final IvParameterSpec iv;
    private final Cipher cipher;


    /**
     * Create a new {@link EncryptionHandler}. Both cipher modes are initialised once, so a key that
     * cannot be used fails here rather than on every call.
     *
     * @param key - the key string, at least 8 bytes in UTF-8
     * @throws InvalidAlgorithmParameterException if the IV is rejected
     * @throws NoSuchAlgorithmException           if DES or SHA-256 is not available
     * @throws InvalidKeySpecException            if the DES key cannot be made from the key bytes
     * @throws NoSuchProviderException            declared for callers that name a provider; no
     *                                            provider is named here, so it is not thrown
     * @throws InvalidKeyException                if the key is null or shorter than 8 bytes
     * @throws NoSuchPaddingException             if PKCS5 padding is not available
     */
    public EncryptionHandler(String key) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
            InvalidKeySpecException, NoSuchProviderException, InvalidKeyException, NoSuchPaddingException {
        if (key == null) {
            throw new InvalidKeyException("Key is null");
        }
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);

        // DESKeySpec throws InvalidKeyException for less than 8 bytes and uses the first 8
        DESKeySpec keySpec = new DESKeySpec(keyBytes);
        SecretKeyFactory factory = SecretKeyFactory.getInstance(KEY_ALGORITHM);
        secretKey = factory.generateSecret(keySpec);

        MessageDigest digest = MessageDigest.getInstance(IV_DIGEST);
        iv = new IvParameterSpec(Arrays.copyOf(digest.digest(keyBytes), 8));

        cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
    }


    /**
     * Encrypt a string. Never throws.
     *
     * @param plain - the plain text
     * @return the Base64 cipher text (no line breaks), or null if plain is null or encryption fails
     */
    public synchronized String encryptWithDESNoError(String plain) {
        if (plain == null) {
            return null;
        }
        try {
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.w(TAG, "encryptWithDESNoError: " + e.toString());
            return null;
        }
    }


    /**
     * Decrypt a string made by {@link #encryptWithDESNoError(String)}. Never throws.
     *
     * @param cipherText - the Base64 cipher text
     * @return the plain text, or null if cipherText is null, not Base64, or cannot be decrypted
     * with this key
     */
    public synchronized String decryptWithDESNoError(String cipherText) {
        if (cipherText == null) {
            return null;
        }
        try {
            byte[] encrypted = Base64.decode(cipherText, Base64.DEFAULT);
            // Cipher texts are whole DES blocks; some providers return an empty result for
            // less instead of failing
            if (encrypted.length == 0 || encrypted.length % 8 != 0) {
                Log.w(TAG, "decryptWithDESNoError: invalid cipher text length " + encrypted.length);
                return null;
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            byte[] decrypted = cipher.doFinal(encrypted);
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.w(TAG, "decryptWithDESNoError: " + e.toString());
            return null;
        }
    }
}
