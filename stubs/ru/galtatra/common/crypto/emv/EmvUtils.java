// Stand-in: software replacement of the maker's library: EMV key and hash helpers.
package ru.galtatra.common.crypto.emv;

import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.util.BigIntegers;

import ru.galtatra.common.Util;

public class EmvUtils {

    public static byte[] extractPublicKeyModulus(byte[] derRsaPublicKey) {
        return BigIntegers.asUnsignedByteArray(RSAPublicKey.getInstance(derRsaPublicKey).getModulus());
    }

    public static String hashSHA1(byte[] data) {
        return Util.byteArrayToHexString(sha1(data));
    }

    static byte[] sha1(byte[]... parts) {
        SHA1Digest d = new SHA1Digest();
        for (byte[] p : parts) {
            d.update(p, 0, p.length);
        }
        byte[] h = new byte[20];
        d.doFinal(h, 0);
        return h;
    }
}
