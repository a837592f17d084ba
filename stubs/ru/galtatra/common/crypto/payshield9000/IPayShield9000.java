// Stand-in: software replacement of the maker's library: PayShield 9000 client interface.
package ru.galtatra.common.crypto.payshield9000;

import java.io.IOException;

public interface IPayShield9000 {

    enum RsaKeyUsage { SIGNATURE_ONLY }

    enum PublicKeyEncodingRule { COMPLEMENT_OF_TWO }

    enum HashAlgorithm { SHA_256 }

    PayShield9000RsaKey GenerateRsaKey(RsaKeyUsage usage, int bits, PublicKeyEncodingRule rule, int publicExponent)
            throws IOException, PayShield9000Exception;

    PayShield9000Key GenerateKey(PayShield9000Key.KeyType type, PayShield9000Key.KeyLength length,
            PayShield9000Key.KeyType exportType, String exportKey, String scheme, PayShield9000Key.KeyType zmkType,
            String zmk, PayShield9000Key.ExportFormat format) throws IOException, PayShield9000Exception;

    byte[] calculateMac(boolean binary, PayShield9000Key.KeyType keyType, String keyUnderLmk, byte[] data)
            throws IOException, PayShield9000Exception;

    boolean VerifyMac(boolean binary, PayShield9000Key.KeyType keyType, String keyUnderLmk, byte[] data, byte[] mac)
            throws IOException, PayShield9000Exception;

    byte[] RsaPrivateKeyOperation(byte[] privateKey, byte[] data) throws IOException, PayShield9000Exception;
}
