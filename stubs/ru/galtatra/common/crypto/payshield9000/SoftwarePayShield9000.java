// Stand-in: software replacement of the PayShield 9000 HSM. It opens no connection and holds no LMK:
// a "key under LMK" is the clear key itself in hex, an RSA "private exponent" is the PKCS#8 key.
package ru.galtatra.common.crypto.payshield9000;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.bouncycastle.crypto.params.DESParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

import ru.galtatra.common.Util;

public class SoftwarePayShield9000 implements IPayShield9000 {

    private static final SecureRandom RND = new SecureRandom();

    private final String host;
    private final int port, lmkId;
    private final boolean pciCompliance;

    public SoftwarePayShield9000(String host, int port, boolean pciCompliance, int lmkId) {
        this.host = host;
        this.port = port;
        this.pciCompliance = pciCompliance;
        this.lmkId = lmkId;
    }

    @Override
    public PayShield9000RsaKey GenerateRsaKey(RsaKeyUsage usage, int bits, PublicKeyEncodingRule rule,
            int publicExponent) throws IOException, PayShield9000Exception {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(new RSAKeyGenParameterSpec(bits, BigInteger.valueOf(publicExponent)));
            KeyPair kp = g.generateKeyPair();
            PayShield9000RsaKey key = new PayShield9000RsaKey();
            key.PrivateExponent = kp.getPrivate().getEncoded();
            key.PublicKey = SubjectPublicKeyInfo.getInstance(kp.getPublic().getEncoded()).getPublicKeyData().getBytes();
            return key;
        } catch (GeneralSecurityException e) {
            throw new PayShield9000Exception("Ошибка HSM: " + e.getMessage());
        }
    }

    @Override
    public PayShield9000Key GenerateKey(PayShield9000Key.KeyType type, PayShield9000Key.KeyLength length,
            PayShield9000Key.KeyType exportType, String exportKey, String scheme, PayShield9000Key.KeyType zmkType,
            String zmk, PayShield9000Key.ExportFormat format) throws IOException, PayShield9000Exception {
        // In this stub, GenerateKey ignores every argument: it always makes a random 16-byte key
        // with odd parity, takes the KCV from the first 3 bytes of a zero block encrypted under
        // it, and returns no copy under a ZMK. A real HSM's key-generation command follows the
        // requested key type, length, scheme and export options.
        byte[] k = new byte[16];
        RND.nextBytes(k);
        DESParameters.setOddParity(k);
        DESedeEngine e = new DESedeEngine();
        e.init(true, new KeyParameter(k));
        byte[] kcv = new byte[8];
        e.processBlock(kcv, 0, kcv, 0);
        PayShield9000Key key = new PayShield9000Key();
        key.KeyUnderLMK = Util.byteArrayToHexString(k);
        key.KCV = Util.byteArrayToHexString(Arrays.copyOf(kcv, 3));
        return key;
    }

    @Override
    public byte[] calculateMac(boolean binary, PayShield9000Key.KeyType keyType, String keyUnderLmk, byte[] data)
            throws IOException, PayShield9000Exception {
        ISO9797Alg3Mac mac = new ISO9797Alg3Mac(new DESEngine(), new ISO7816d4Padding());
        mac.init(new KeyParameter(Util.hexStringToByteArray(keyUnderLmk)));
        mac.update(data, 0, data.length);
        byte[] out = new byte[8];
        mac.doFinal(out, 0);
        return out;
    }

    @Override
    public boolean VerifyMac(boolean binary, PayShield9000Key.KeyType keyType, String keyUnderLmk, byte[] data,
            byte[] mac) throws IOException, PayShield9000Exception {
        return Arrays.constantTimeAreEqual(calculateMac(binary, keyType, keyUnderLmk, data), mac);
    }

    @Override
    public byte[] RsaPrivateKeyOperation(byte[] privateKey, byte[] data) throws IOException, PayShield9000Exception {
        try {
            RSAPrivateKey k = (RSAPrivateKey) KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(privateKey));
            BigInteger n = k.getModulus(), m = new BigInteger(1, data);
            if (m.compareTo(n) >= 0) {
                throw new PayShield9000Exception("Данные больше модуля ключа RSA");
            }
            return BigIntegers.asUnsignedByteArray((n.bitLength() + 7) / 8, m.modPow(k.getPrivateExponent(), n));
        } catch (GeneralSecurityException e) {
            throw new PayShield9000Exception("Ошибка HSM: " + e.getMessage());
        }
    }
}
