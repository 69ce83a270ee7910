/*
 * One helper that hashes a password string with MD5 and writes the 16 digest bytes as hex.
 */
package com.valrovan.damingecg.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UtilStr {

    /**
     * The password as it is sent to the server: the MD5 of its UTF-8 bytes in 32 lowercase hex
     * digits. For example, "123456" gives "e10adc3949ba59abbe56e057f20f883e".
     */
    public static String getEncryptPassword(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xFF turns a signed byte such as -16 into 240, so the value formatted is
                // always 0..255. Two digits per byte keep leading zeros, so 16 bytes always give
                // 32 characters.
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
