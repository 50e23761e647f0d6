package com.dortevex.cloudpark.wxapi;

import java.security.MessageDigest;

/**
 * MD5 digest as lower-case hex, used to sign WeChat pay requests.
 */
public class MD5 {

    private MD5() {
    }

    /**
     * Returns the 32-character lower-case hex MD5 of the bytes, or null if MD5 is unavailable.
     */
    public static String getMessageDigest(byte[] buffer) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] md = digest.digest(buffer);
            StringBuilder sb = new StringBuilder(md.length * 2);
            for (byte b : md) {
                sb.append(Character.forDigit((b >> 4) & 0x0f, 16));
                sb.append(Character.forDigit(b & 0x0f, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
