// Stand-in: software replacement of the maker's library: key usage conversion.
package ru.galtatra.common.crypto.pkix;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.x509.KeyUsage;

public class Util {

    public static int KeyUsageToInt(KeyUsage keyUsage) {
        return ASN1BitString.getInstance(keyUsage).intValue();
    }
}
