// Stand-in: software replacement of the maker's library: certificate with its HSM key.
package ru.galtatra.common.crypto.pkix;

import org.bouncycastle.cert.X509CertificateHolder;

import ru.galtatra.common.crypto.payshield9000.PayShield9000RsaKey;

public class X509CertificateWithKey {

    public X509CertificateHolder cert;
    public PayShield9000RsaKey key;

    public X509CertificateWithKey(X509CertificateHolder cert, PayShield9000RsaKey key) {
        this.cert = cert;
        this.key = key;
    }
}
