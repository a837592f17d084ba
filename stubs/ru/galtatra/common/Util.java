// Stand-in: software replacement of the maker's library: hex helpers.
package ru.galtatra.common;

import org.bouncycastle.util.encoders.Hex;

public class Util {

    public static String byteArrayToHexString(byte[] data) {
        return Hex.toHexString(data).toUpperCase();
    }

    public static byte[] hexStringToByteArray(String hex) {
        return Hex.decode(hex);
    }
}
