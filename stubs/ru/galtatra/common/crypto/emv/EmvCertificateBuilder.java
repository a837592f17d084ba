// Stand-in: software replacement of the maker's EMV library: builds EMV-like CA certificates, the
// keys made and the blocks signed by the (software) HSM. Format (the stand-in's own), N = issuer
// modulus length, all numbers big-endian:
//   0x6A | format (0x02 root, 0x04 sub) | issuer index (4) | S/N length (1) + ASCII S/N
//   | model length (1) + ASCII model | expiry, epoch ms (8) | serial (4) | subject modulus length (2)
//   | leading subject modulus bytes, as many as fit, then 0xBB padding up to N - 21
//   | SHA-1 (20) over the bytes from the format byte to the end of the padding, the full subject
//     modulus and the public exponent (unsigned) | 0xBC.
// The N-byte block is signed with recovery (raw RSA private-key operation with the issuer key);
// block^e mod n gives it back. Certificate data = signed block [+ modulus bytes that did not fit].
package ru.galtatra.common.crypto.emv;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.bouncycastle.util.BigIntegers;

import ru.galtatra.common.crypto.payshield9000.IPayShield9000;
import ru.galtatra.common.crypto.payshield9000.PayShield9000RsaKey;

public class EmvCertificateBuilder {

    private final IPayShield9000 hsm;
    private final int publicExponent;

    public EmvCertificateBuilder(IPayShield9000 hsm, int publicExponent) {
        this.hsm = hsm;
        this.publicExponent = publicExponent;
    }

    public EmvCertificateWithKey createRootCertificate(int caIndex, long expiry, Integer serial, String deviceSN,
            String deviceModel) throws Exception {
        PayShield9000RsaKey key = hsm.GenerateRsaKey(IPayShield9000.RsaKeyUsage.SIGNATURE_ONLY, 1024,
                IPayShield9000.PublicKeyEncodingRule.COMPLEMENT_OF_TWO, publicExponent);
        byte[] modulus = EmvUtils.extractPublicKeyModulus(key.PublicKey);
        return new EmvCertificateWithKey(build(0x02, caIndex, expiry, serial, deviceSN, deviceModel, modulus,
                key.PrivateExponent, modulus), key);
    }

    public EmvCertificateWithKey createSubCertificate(int issuerIndex, long expiry, Integer serial, byte[] csr,
            byte[] issuerPrivateKey, byte[] issuerModulus) throws Exception {
        EmvCsr r = EmvCsr.getInstance(csr);
        return new EmvCertificateWithKey(build(0x04, issuerIndex, expiry, serial, r.getDeviceSN(),
                r.getDeviceModel(), r.getPublicKeyModulus(), issuerPrivateKey, issuerModulus), null);
    }

    private EmvCertificate build(int format, int issuerIndex, long expiry, int serial, String sn, String model,
            byte[] modulus, byte[] issuerPrivateKey, byte[] issuerModulus) throws Exception {
        byte[] s = sn.getBytes(StandardCharsets.US_ASCII), m = model.getBytes(StandardCharsets.US_ASCII);
        int n = issuerModulus.length, room = n - 43 - s.length - m.length, lead = Math.min(room, modulus.length);
        if (room < 0) {
            throw new IllegalArgumentException("Серийный номер и модель устройства не помещаются в сертификат");
        }
        ByteBuffer b = ByteBuffer.allocate(n).put((byte) 0x6A).put((byte) format).putInt(issuerIndex)
                .put((byte) s.length).put(s).put((byte) m.length).put(m).putLong(expiry).putInt(serial)
                .putShort((short) modulus.length).put(modulus, 0, lead);
        while (b.position() < n - 21) {
            b.put((byte) 0xBB);
        }
        b.put(EmvUtils.sha1(Arrays.copyOfRange(b.array(), 1, n - 21), modulus,
                BigIntegers.asUnsignedByteArray(BigInteger.valueOf(publicExponent)))).put((byte) 0xBC);
        return new EmvCertificate(hsm.RsaPrivateKeyOperation(issuerPrivateKey, b.array()),
                Arrays.copyOfRange(modulus, lead, modulus.length), sn, model, modulus);
    }
}
