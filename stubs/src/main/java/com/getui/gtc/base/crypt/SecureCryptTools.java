/*
 * Stand-in for the GTC base SDK (the maker's code, not fetched): AES-GCM encryption of what the SDK
 * stores, with a key made once and kept in the app's own preferences.
 */
package com.getui.gtc.base.crypt;

import android.content.SharedPreferences;
import android.util.Base64;

import com.getui.gtc.base.GtcProvider;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class SecureCryptTools {

    private static final int IV_LENGTH = 12;
    private static final SecureRandom random = new SecureRandom();
    private static SecureCryptTools instance;

    private final SecretKey key;

    private SecureCryptTools(SecretKey key) {
        this.key = key;
    }

    public static synchronized SecureCryptTools getInstance() throws GeneralSecurityException {
        if (instance == null) {
            SharedPreferences preferences = GtcProvider.context().getSharedPreferences("gtc_crypt", 0);
            String saved = preferences.getString("key", null);
            if (saved == null) {
                saved = Base64.encodeToString(newKey().getEncoded(), Base64.NO_WRAP);
                preferences.edit().putString("key", saved).commit();
            }
            instance = new SecureCryptTools(new SecretKeySpec(Base64.decode(saved, Base64.NO_WRAP), "AES"));
        }
        return instance;
    }

    public byte[] encrypt(byte[] data) throws GeneralSecurityException {
        return seal(key, data);
    }

    public byte[] decrypt(byte[] data) throws GeneralSecurityException {
        return open(key, data);
    }

    public static SecretKey newKey() throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(128);
        return generator.generateKey();
    }

    /** Encrypts with a fresh IV, which leads the result. */
    public static byte[] seal(SecretKey key, byte[] plain) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(plain);
        byte[] result = new byte[IV_LENGTH + sealed.length];
        System.arraycopy(iv, 0, result, 0, IV_LENGTH);
        System.arraycopy(sealed, 0, result, IV_LENGTH, sealed.length);
        return result;
    }

    public static byte[] open(SecretKey key, byte[] sealed) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, sealed, 0, IV_LENGTH));
        return cipher.doFinal(sealed, IV_LENGTH, sealed.length - IV_LENGTH);
    }
}
