/*
 * Turns account text into Base64 ciphertext and back. encrypt draws a fresh 12-byte IV for each
 * call, seals the text with AES/GCM under a PBKDF2 key from keyFor, and packs the IV and
 * ciphertext together; decrypt splits that layout apart again. keyFor caches the last key, so
 * repeated calls with the same id skip the 10000-iteration derivation.
 */
package com.lanravo.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the stored account list with AES/GCM. The key is derived from an id (the device's
 * ANDROID_ID) with PBKDF2. The output is Base64 text (no line breaks) of the random IV followed by
 * the cipher text and tag, so it can be written to a file as text.
 */
public class AccountCrypto {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final String KEY_ALGORITHM = "PBKDF2WithHmacSHA256";
    /**
     * The salt is fixed, so the same id always yields the same key across runs; changing it makes
     * every stored ciphertext undecryptable.
     */
    private static final byte[] SALT = "lanravo.account.store".getBytes(StandardCharsets.UTF_8);
    private static final int ITERATIONS = 10000;
    private static final int KEY_BITS = 256;
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;

    private final SecureRandom mRandom = new SecureRandom();
    private String mKeyId;
    private SecretKeySpec mKey;

    /**
     * @throws GeneralSecurityException when the platform lacks AES/GCM or PBKDF2
     */
    public AccountCrypto() throws GeneralSecurityException {
        // These lookups only make the constructor fail early; their results are discarded and each
        // call creates its own Cipher.
        Cipher.getInstance(TRANSFORMATION);
        SecretKeyFactory.getInstance(KEY_ALGORITHM);
    }

    /**
     * Encrypts plain text with a key derived from id; a null id counts as "".
     */
    public String encrypt(String plain, String id) throws GeneralSecurityException {
        byte[] iv = new byte[IV_BYTES];
        mRandom.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, keyFor(id), new GCMParameterSpec(TAG_BITS, iv));
        byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));

        // Layout: bytes 0 to 11 are the IV, and the rest is ciphertext followed by the 16-byte
        // tag. For example, a 5-byte plaintext gives 12 + 5 + 16 = 33 bytes, which is 44 Base64
        // characters.
        byte[] out = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /**
     * Decrypts text made by {@link #encrypt} with the same id. Throws for anything else, including
     * an empty string, bad Base64, a wrong id or altered data.
     */
    public String decrypt(String cipherText, String id) throws GeneralSecurityException {
        byte[] in = Base64.decode(cipherText.trim(), Base64.NO_WRAP);
        // The smallest possible valid input is 12 IV bytes plus a 16-byte tag (128 / 8), 28 bytes
        // in all; anything shorter cannot hold both.
        if (in.length < IV_BYTES + TAG_BITS / 8) {
            throw new GeneralSecurityException("Cipher text too short");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The IV is read in place from the first 12 bytes, and everything after it, including the
        // tag, goes to doFinal. doFinal throws AEADBadTagException when the id or the data do not
        // match.
        cipher.init(Cipher.DECRYPT_MODE, keyFor(id), new GCMParameterSpec(TAG_BITS, in, 0, IV_BYTES));
        byte[] plain = cipher.doFinal(in, IV_BYTES, in.length - IV_BYTES);
        return new String(plain, StandardCharsets.UTF_8);
    }

    /**
     * Derives the key for id, reusing the last one when the id is unchanged.
     */
    private synchronized SecretKeySpec keyFor(String id) throws GeneralSecurityException {
        String keyId = id != null ? id : "";
        if (mKey == null || !keyId.equals(mKeyId)) {
            PBEKeySpec spec = new PBEKeySpec(keyId.toCharArray(), SALT, ITERATIONS, KEY_BITS);
            byte[] raw = SecretKeyFactory.getInstance(KEY_ALGORITHM).generateSecret(spec).getEncoded();
            spec.clearPassword();
            mKey = new SecretKeySpec(raw, "AES");
            mKeyId = keyId;
        }
        return mKey;
    }
}
