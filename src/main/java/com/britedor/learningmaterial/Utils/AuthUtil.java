/*
 * Keeps the headers for the next learning-API request in static fields. encrypt fills them, and
 * the getters read them, so encrypt has to run just before each request's headers are read. Every
 * request shares these values, and each one sees whatever the latest encrypt call left behind.
 */
package com.britedor.learningmaterial.Utils;

import android.os.Build;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The learning API's request headers. encrypt(accessToken, userKey) makes them for one request:
 * X-Request-Time is the time in seconds, X-Authorization is "accessToken:signature", the signature
 * the HMAC-SHA256 (lowercase hex) of accessToken + requestTime keyed with the userKey. Without a
 * token (not signed in yet) X-Authorization is empty.
 */
public class AuthUtil {

    private static String authorization = "";
    private static String requestTime = "";

    public static void encrypt(String accessToken, String userKey) {
        // The time is set even when signing is skipped, so every request carries a fresh time.
        requestTime = String.valueOf(System.currentTimeMillis() / 1000);
        if (accessToken == null || accessToken.isEmpty() || userKey == null || userKey.isEmpty()) {
            authorization = "";
            return;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(userKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // Signing the token and the time together ties the signature to this second; for
            // example, token abc at time 1000 signs the string abc1000.
            byte[] signature = mac.doFinal((accessToken + requestTime).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : signature) {
                // %02x zero-pads each byte, so the 32-byte HMAC gives 64 hex characters, and a
                // byte of 0x0a becomes 0a.
                hex.append(String.format("%02x", b));
            }
            authorization = accessToken + ":" + hex;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getAuthorization() {
        return authorization;
    }

    public static String getRequestTime() {
        return requestTime;
    }

    public static String getUserAgent() {
        return "learningmaterial-android/" + Build.VERSION.RELEASE;
    }
}
