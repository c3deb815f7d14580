package com.galteto.rayanbook.helper.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The MD5 digest of a string's UTF-8 bytes as 32 lowercase hex digits. Bookid + digitalBookid
 * hashed this way is the password of a bought book's PDF.
 */
public class MD5 {

    public String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            char[] hex = "0123456789abcdef".toCharArray();
            StringBuilder builder = new StringBuilder(32);
            for (byte b : digest) {
                builder.append(hex[(b >> 4) & 0xf]).append(hex[b & 0xf]);
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
