// Stand-in: software replacement of the maker's library: SHA-1 digest calculator.
package ru.galtatra.common.crypto.pkix;

import java.io.OutputStream;

import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.io.DigestOutputStream;
import org.bouncycastle.operator.DigestCalculator;

public class Sha1DigestCalculator implements DigestCalculator {

    private final SHA1Digest digest = new SHA1Digest();

    @Override
    public AlgorithmIdentifier getAlgorithmIdentifier() {
        return new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1);
    }

    @Override
    public OutputStream getOutputStream() {
        return new DigestOutputStream(digest);
    }

    @Override
    public byte[] getDigest() {
        byte[] d = new byte[digest.getDigestSize()];
        digest.doFinal(d, 0);
        return d;
    }
}
