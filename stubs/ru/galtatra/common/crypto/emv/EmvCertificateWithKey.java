// Stand-in: software replacement of the maker's library: EMV certificate with its new HSM key (null for a sub CA).
package ru.galtatra.common.crypto.emv;

import ru.galtatra.common.crypto.payshield9000.PayShield9000RsaKey;

public class EmvCertificateWithKey {

    private final EmvCertificate certificate;
    public PayShield9000RsaKey key;

    EmvCertificateWithKey(EmvCertificate certificate, PayShield9000RsaKey key) {
        this.certificate = certificate;
        this.key = key;
    }

    public EmvCertificate getCertificate() { return certificate; }
}
