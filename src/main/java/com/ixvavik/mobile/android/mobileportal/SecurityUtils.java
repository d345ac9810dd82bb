package com.ixvavik.mobile.android.mobileportal;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * AES/GCM encryption of the saved credentials (Android 9 and later). The key lives in the
 * Android key store; where that store is not available the app's private key of
 * {@link SimpleCrypto} is used instead. Output: Base64 of IV and cipher text.
 */
public class SecurityUtils {

    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "credentials";

    private static SecurityUtils mInstance;

    private SecurityUtils() {
    }

    /**
     * @return the single instance
     */
    public static synchronized SecurityUtils getInstance() {
        if (mInstance == null) {
            mInstance = new SecurityUtils();
        }
        return mInstance;
    }

    /**
     * Encrypts a string and encodes the result as Base64.
     *
     * @param cleartext the text to encrypt
     * @return Base64 of IV and cipher text
     * @throws Exception if encryption fails
     */
    public String encryptEncodeString(String cleartext) throws Exception {
        return SimpleCrypto.encrypt(getKey(), cleartext);
    }

    /**
     * Decodes and decrypts a string made by {@link #encryptEncodeString(String)}.
     *
     * @param encrypted Base64 of IV and cipher text
     * @return the clear text
     * @throws Exception if the text cannot be decrypted
     */
    public String decodeDecryptString(String encrypted) throws Exception {
        return SimpleCrypto.decrypt(getKey(), encrypted);
    }

    private SecretKey getKey() throws Exception {
        try {
            KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
            keyStore.load(null);

            if (keyStore.containsAlias(KEY_ALIAS)) {
                return ((KeyStore.SecretKeyEntry) keyStore.getEntry(KEY_ALIAS, null)).getSecretKey();
            }

            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
            generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            return generator.generateKey();
        } catch (Exception e) {
            DebugHandler.log(this, "Android key store not available, using the app key: " + e.getMessage());
            return SimpleCrypto.getKey(IxvaVikApplication.getAppContext());
        }
    }
}
