// Stand-in: software replacement of the maker's library: sha256WithRSAEncryption signer; the PKCS#1 v1.5
// block is built here, the raw RSA private-key operation is done by the HSM.
package ru.galtatra.common.crypto.payshield9000;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.operator.ContentSigner;

public class PayShield9000ContentSigner implements ContentSigner {

    private final IPayShield9000 hsm;
    private final byte[] privateKey;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public PayShield9000ContentSigner(IPayShield9000 hsm, IPayShield9000.HashAlgorithm alg, byte[] privateKey) {
        this.hsm = hsm;
        this.privateKey = privateKey;
    }

    @Override
    public AlgorithmIdentifier getAlgorithmIdentifier() {
        return new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
    }

    @Override
    public OutputStream getOutputStream() {
        return out;
    }

    @Override
    public byte[] getSignature() {
        try {
            byte[] di = new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE),
                    MessageDigest.getInstance("SHA-256").digest(out.toByteArray())).getEncoded(ASN1Encoding.DER);
            int k = (RSAPrivateKey.getInstance(PrivateKeyInfo.getInstance(privateKey).parsePrivateKey()).getModulus()
                    .bitLength() + 7) / 8;
            byte[] block = new byte[k];
            java.util.Arrays.fill(block, 2, k - di.length - 1, (byte) 0xFF);
            block[1] = 1;
            System.arraycopy(di, 0, block, k - di.length, di.length);
            return hsm.RsaPrivateKeyOperation(privateKey, block);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
