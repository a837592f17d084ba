// Stand-in: software replacement of the maker's library: X.509 certificates and CRLs, keys and signatures
// made by the HSM.
package ru.galtatra.common.crypto.pkix;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.bc.BcX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.util.io.pem.PemReader;

import ru.galtatra.common.crypto.payshield9000.IPayShield9000;
import ru.galtatra.common.crypto.payshield9000.PayShield9000ContentSigner;
import ru.galtatra.common.crypto.payshield9000.PayShield9000RsaKey;

public class CertificateBuilder {

    private static final SecureRandom RND = new SecureRandom();

    private final IPayShield9000 hsm;

    private CertificateBuilder(IPayShield9000 hsm) {
        this.hsm = hsm;
    }

    public static CertificateBuilder getInstance(IPayShield9000 hsm) {
        return new CertificateBuilder(hsm);
    }

    public X509CertificateWithKey createSelfSignedCertificate(X500Name name, Date from, Date to,
            List<String> crlDistributionPoints) throws Exception {
        PayShield9000RsaKey key = hsm.GenerateRsaKey(IPayShield9000.RsaKeyUsage.SIGNATURE_ONLY, 2048,
                IPayShield9000.PublicKeyEncodingRule.COMPLEMENT_OF_TWO, 65537);
        BcX509ExtensionUtils extUtils = new BcX509ExtensionUtils(new Sha1DigestCalculator());
        SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo(
                new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE), key.PublicKey);
        X509v3CertificateBuilder b = new X509v3CertificateBuilder(name, serial(), from, to, name, spki)
                .addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
                .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign))
                .addExtension(Extension.subjectKeyIdentifier, false, extUtils.createSubjectKeyIdentifier(spki))
                .addExtension(Extension.authorityKeyIdentifier, false, extUtils.createAuthorityKeyIdentifier(spki));
        if (!crlDistributionPoints.isEmpty()) {
            b.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(crlDistributionPoints.stream()
                    .map(u -> new DistributionPoint(new DistributionPointName(new GeneralNames(new GeneralName(
                            GeneralName.uniformResourceIdentifier, u))), null, null))
                    .toArray(DistributionPoint[]::new)));
        }
        return new X509CertificateWithKey(b.build(signer(key.PrivateExponent)), key);
    }

    public X509Certificate createCertificate(PKCS10CertificationRequest request, Date from, Date to,
            X509Certificate issuer, byte[] issuerPrivateKey) throws Exception {
        X509CertificateHolder ih = new X509CertificateHolder(issuer.getEncoded());
        X509v3CertificateBuilder b = new X509v3CertificateBuilder(ih.getSubject(), serial(), from, to,
                request.getSubject(), request.getSubjectPublicKeyInfo());
        Extensions ext = request.getRequestedExtensions();
        if (ext != null) {
            for (ASN1ObjectIdentifier oid : ext.getExtensionOIDs()) {
                b.addExtension(ext.getExtension(oid));
            }
        }
        b.addExtension(Extension.authorityKeyIdentifier, false, authorityKeyId(ih));
        return new JcaX509CertificateConverter().getCertificate(b.build(signer(issuerPrivateKey)));
    }

    public X509CRLHolder createCrl(X509Certificate issuer, byte[] issuerPrivateKey, Date thisUpdate, Date nextUpdate,
            List<CrlEntryParams> entries, X509CRLHolder previous) throws Exception {
        X509CertificateHolder ih = new X509CertificateHolder(issuer.getEncoded());
        X509v2CRLBuilder b = new X509v2CRLBuilder(ih.getSubject(), thisUpdate).setNextUpdate(nextUpdate);
        BigInteger number = BigInteger.ONE;
        if (previous != null) {
            b.addCRL(previous);
            Extension n = previous.getExtension(Extension.cRLNumber);
            if (n != null) {
                number = CRLNumber.getInstance(n.getParsedValue()).getCRLNumber().add(BigInteger.ONE);
            }
        }
        for (CrlEntryParams e : entries) {
            b.addCRLEntry(new BigInteger(ru.galtatra.common.Util.hexStringToByteArray(e.serialHex)),
                    new Date(e.revocationDate), e.reason.getCode());
        }
        b.addExtension(Extension.authorityKeyIdentifier, false, authorityKeyId(ih));
        b.addExtension(Extension.cRLNumber, false, new CRLNumber(number));
        return b.build(signer(issuerPrivateKey));
    }

    public static PKCS10CertificationRequest parseCertificationRequest(byte[] data) throws Exception {
        if (data.length > 0 && data[0] != 0x30) {
            data = new PemReader(new StringReader(new String(data, StandardCharsets.US_ASCII))).readPemObject()
                    .getContent();
        }
        return new PKCS10CertificationRequest(data);
    }

    public static X509Certificate parseCertificate(byte[] data) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(data));
    }

    public static boolean validateCertificationRequest(PKCS10CertificationRequest request) throws Exception {
        try {
            return request.isSignatureValid(
                    new JcaContentVerifierProviderBuilder().build(request.getSubjectPublicKeyInfo()));
        } catch (PKCSException e) {
            return false;
        }
    }

    public static boolean validateCertificate(X509Certificate subject, X509Certificate issuer) {
        try {
            subject.verify(issuer.getPublicKey());
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    private PayShield9000ContentSigner signer(byte[] privateKey) {
        return new PayShield9000ContentSigner(hsm, IPayShield9000.HashAlgorithm.SHA_256, privateKey);
    }

    private AuthorityKeyIdentifier authorityKeyId(X509CertificateHolder issuer) {
        return new AuthorityKeyIdentifier(
                SubjectKeyIdentifier.fromExtensions(issuer.getExtensions()).getKeyIdentifier());
    }

    private static BigInteger serial() {
        return new BigInteger(64, RND).add(BigInteger.ONE);
    }
}
