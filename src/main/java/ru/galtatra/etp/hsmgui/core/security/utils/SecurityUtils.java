package ru.galtatra.etp.hsmgui.core.security.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Password hashing: lower-case hex of SHA-256 over the UTF-8 bytes, without salt, so equal
 * passwords give equal hashes (the password history compares them).
 */
public final class SecurityUtils {

    private SecurityUtils() {
    }

    public static String hashPassword(String password) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8")));
    }

    public static boolean checkHashedPassword(String password, String hash)
            throws UnsupportedEncodingException, NoSuchAlgorithmException {
        return hash != null && hash.equalsIgnoreCase(hashPassword(password));
    }
}
