/*
 * Turns a string into Base64 AES ciphertext for the member API. The key and the IV are both
 * derived from Constants.AES_KEY on every call, so no state is kept between calls.
 */
package com.britedor.learningmaterial.Utils;

import android.util.Base64;

import com.britedor.learningmaterial.Constants;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the member API's fields: AES/CBC/PKCS5Padding, the key the first 16 bytes of the SHA-256
 * of Constants.AES_KEY, the IV the MD5 of Constants.AES_KEY, the result as Base64 without line breaks.
 */
public class AESUtils {

    public static String encrypt(String text) {
        try {
            byte[] secret = Constants.AES_KEY.getBytes(StandardCharsets.UTF_8);
            // SHA-256 gives 32 bytes, and copyOf keeps the first 16, which makes this AES-128.
            SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(secret), 16), "AES");
            IvParameterSpec iv = new IvParameterSpec(MessageDigest.getInstance("MD5").digest(secret));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            // A null text is encrypted as the empty string, which PKCS5 padding turns into one
            // full 16-byte block.
            byte[] encrypted = cipher.doFinal((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
