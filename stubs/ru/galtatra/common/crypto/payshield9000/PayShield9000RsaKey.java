// Stand-in: software replacement of the maker's library: HSM RSA key; PrivateExponent is the PKCS#8
// private key (the software HSM has no LMK), PublicKey the DER RSAPublicKey.
package ru.galtatra.common.crypto.payshield9000;

public class PayShield9000RsaKey {

    public byte[] PrivateExponent;
    public byte[] PublicKey;
}
