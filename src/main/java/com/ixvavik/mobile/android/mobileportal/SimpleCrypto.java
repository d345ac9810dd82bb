package com.ixvavik.mobile.android.mobileportal;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/GCM encryption of short strings (the saved credentials) with a random key kept in the
 * app's private preferences. Used below Android 9; {@link SecurityUtils} uses the same format.
 * The output is Base64 of the 12-byte IV followed by the cipher text.
 */
public class SimpleCrypto {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final String ALGORITHM = "AES";
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;
    private static final int KEY_SIZE_BITS = 256;

    private static final String KEY_PREFERENCES = "crypto";
    private static final String PREF_KEY = "k";

    /**
     * Encrypts a string with the app's private key.
     *
     * @param context   any context
     * @param cleartext the text to encrypt
     * @return Base64 of IV and cipher text
     * @throws Exception if encryption fails
     */
    public static String encrypt(Context context, String cleartext) throws Exception {
        return encrypt(getKey(context), cleartext);
    }

    /**
     * Decrypts a string made by {@link #encrypt(Context, String)}.
     *
     * @param context   any context
     * @param encrypted Base64 of IV and cipher text
     * @return the clear text
     * @throws Exception if the text cannot be decrypted
     */
    public static String decrypt(Context context, String encrypted) throws Exception {
        return decrypt(getKey(context), encrypted);
    }

    static String encrypt(SecretKey key, String cleartext) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] iv = cipher.getIV();
        byte[] encrypted = cipher.doFinal(cleartext.getBytes(StandardCharsets.UTF_8));

        byte[] result = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, result, 0, iv.length);
        System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
        return Base64.encodeToString(result, Base64.NO_WRAP);
    }

    static String decrypt(SecretKey key, String encrypted) throws Exception {
        byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, data, 0, IV_LENGTH));
        byte[] clear = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        return new String(clear, StandardCharsets.UTF_8);
    }

    /**
     * Returns the app's private key, creating and storing it on first use.
     */
    static synchronized SecretKey getKey(Context context) throws Exception {
        SharedPreferences preferences = context.getSharedPreferences(KEY_PREFERENCES, Context.MODE_PRIVATE);
        String storedKey = preferences.getString(PREF_KEY, null);

        if (storedKey == null) {
            KeyGenerator generator = KeyGenerator.getInstance(ALGORITHM);
            generator.init(KEY_SIZE_BITS);
            SecretKey key = generator.generateKey();
            preferences.edit().putString(PREF_KEY, Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP)).commit();
            return key;
        }

        return new SecretKeySpec(Base64.decode(storedKey, Base64.NO_WRAP), ALGORITHM);
    }
}
