/*
 * Issues and reads X.509 objects for a certificate authority whose RSA keys are generated and used
 * through the injected hsm: self-signed roots, subordinate certificates issued from PKCS#10
 * requests, new requests, and CRLs, plus parsing of certificates, requests and CRLs back into
 * CertParams, CrlParams and entity objects. Methods that sign or issue go through the shared
 * builder field, which each of them creates from hsm on first use, so no separate setup call is
 * needed. Private helpers turn subject names, key identifiers and requested extensions into the
 * maps, hex strings and fields that the public methods store. Serial numbers and key identifiers
 * are always kept as hex strings made by Util.byteArrayToHexString, so values from different
 * methods can be compared.
 */
package ru.galtatra.etp.hsmgui.impl.service.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.bc.BcX509ExtensionUtils;
import org.bouncycastle.operator.AlgorithmNameFinder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.galtatra.common.Util;
import ru.galtatra.common.crypto.payshield9000.IPayShield9000;
import ru.galtatra.common.crypto.payshield9000.PayShield9000ContentSigner;
import ru.galtatra.common.crypto.payshield9000.PayShield9000Exception;
import ru.galtatra.common.crypto.payshield9000.PayShield9000RsaKey;
import ru.galtatra.common.crypto.pkix.CertificateBuilder;
import ru.galtatra.common.crypto.pkix.CrlEntryParams;
import ru.galtatra.common.crypto.pkix.Sha1DigestCalculator;
import ru.galtatra.common.crypto.pkix.X509CertificateWithKey;
import ru.galtatra.etp.hsmgui.core.CertParams;
import ru.galtatra.etp.hsmgui.core.CertificateSubjectName;
import ru.galtatra.etp.hsmgui.core.CrlParams;
import ru.galtatra.etp.hsmgui.core.entities.core.CertRequest;
import ru.galtatra.etp.hsmgui.core.entities.core.Certificate;
import ru.galtatra.etp.hsmgui.core.entities.core.Crl;
import ru.galtatra.etp.hsmgui.core.service.core.CertificateCreatorService;

/**
 * Spring bean whose hsm dependency is field-injected, so an instance is usable only after Spring
 * has populated it.
 */
@Service
public class CertificateCreatorServiceImpl implements CertificateCreatorService {

    private static final Logger LOG = LoggerFactory.getLogger(CertificateCreatorServiceImpl.class);

    /**
     * Stays null until the first method that needs it runs; every such method repeats the same
     * null check and builds it from hsm, so call order between them does not matter.
     */
    private CertificateBuilder builder;

    @Autowired
    private IPayShield9000 hsm;

    @Override
    public Certificate createRootCertificate(CertParams certParams) throws Exception {
        if (builder == null) {
            builder = CertificateBuilder.getInstance(hsm);
        }
        // The subject string from CertParams is parsed into an X500Name, and the millisecond dates
        // become validity bounds; the builder signs the certificate with the key it returns
        // alongside it.
        X509CertificateWithKey rootCaCert = builder.createSelfSignedCertificate(new X500Name(certParams
                .certSubjectName().toString()), new Date(certParams.getDateFrom()), new Date(certParams.getDateTo()),
                certParams.getCrlDistributionPoints());
        byte[] rootCaCertData = rootCaCert.cert.getEncoded();
        // The private exponent produced with the root is kept in the entity; createSubCertificate
        // and createCrl later pass this stored value back to the builder to sign as this CA.
        byte[] rootCaPrivateKey = rootCaCert.key.PrivateExponent;

        Certificate certificate = new Certificate(certParams);
        certificate.setPrivateKey(rootCaPrivateKey);
        certificate.setCertData(rootCaCertData);
        // getSubjectKeyId reads the SubjectKeyIdentifier extension if present and otherwise hashes
        // the public key, so a key id is set either way.
        certificate.setKeyId(getSubjectKeyId(rootCaCert.cert));
        certificate.setSerialNumber(Util.byteArrayToHexString(rootCaCert.cert.getSerialNumber().toByteArray()));
        // Level 0 marks a root; subordinate certificates take their parent's level plus one, so
        // root 0, its sub-CA 1, and a CA below that 2.
        certificate.setLevel(0);
        return certificate;
    }

    @Override
    public Certificate createSubCertificate(CertParams certParams, Certificate parentCert, byte[] subCaRequestData)
            throws Exception {
        if (builder == null) {
            builder = CertificateBuilder.getInstance(hsm);
        }
        // The request is parsed twice for different uses: req is handed to the builder to issue
        // the certificate, while parseCertRequest turns it into CertParams that describe the
        // stored entity.
        PKCS10CertificationRequest req = CertificateBuilder.parseCertificationRequest(subCaRequestData);
        CertParams cp = parseCertRequest(req);
        // Validity always comes from the caller, overriding nothing in the request itself, because
        // a PKCS#10 request carries no dates.
        cp.setDateFrom(certParams.getDateFrom());
        cp.setDateTo(certParams.getDateTo());
        
        Certificate certificate = new Certificate(cp);
        // The parent's stored DER is parsed so the builder can take the issuer name and key data
        // from it, and the parent's stored private exponent signs the new certificate.
        X509Certificate issuerCert = CertificateBuilder.parseCertificate(parentCert.getCertData());
        X509Certificate subCaCert = builder.createCertificate(req, new Date(certParams.getDateFrom()), new Date(
                certParams.getDateTo()), issuerCert, parentCert.getPrivateKey());
        certificate.setCertData(subCaCert.getEncoded());
        certificate.setParentCertId(parentCert.getId());
        // The issued certificate is re-encoded into a holder because getSubjectKeyId works on
        // X509CertificateHolder rather than the JCA type.
        certificate.setKeyId(getSubjectKeyId(new X509CertificateHolder(subCaCert.getEncoded())));
        certificate.setSerialNumber(Util.byteArrayToHexString(subCaCert.getSerialNumber().toByteArray()));
        // Level is one below the parent, e.g. a parent at level 1 gives 2; parentCertId links the
        // two records.
        certificate.setLevel(parentCert.getLevel() + 1);
        
        return certificate;
    }

    @Override
    public CertRequest createCertRequest(CertParams certParams) throws Exception {
        
        if (builder == null) {
            builder = CertificateBuilder.getInstance(hsm);
        }
        
        // The RSA key pair is generated in the hsm with signature-only usage and the key length
        // from the parameters; the request is then signed through this key, so the private
        // exponent never has to be used outside hsm calls here.
        PayShield9000RsaKey rsaKey = hsm.GenerateRsaKey(IPayShield9000.RsaKeyUsage.SIGNATURE_ONLY,
                certParams.getKeyLength(), IPayShield9000.PublicKeyEncodingRule.COMPLEMENT_OF_TWO, 3);
        ContentSigner signer = new PayShield9000ContentSigner(hsm, IPayShield9000.HashAlgorithm.SHA_256,
                rsaKey.PrivateExponent);
        
        AlgorithmNameFinder nameFinder = new DefaultAlgorithmNameFinder();
        // Only RSA is accepted: the caller's algorithm name must equal, character for character
        // and case included, the name DefaultAlgorithmNameFinder gives for rsaEncryption; a null
        // name makes contentEquals throw NullPointerException.
        if (!nameFinder.getAlgorithmName(PKCSObjectIdentifiers.rsaEncryption).contentEquals(certParams.getKeyAlgorithm())) {
            throw new Exception("Key Algorithm " + certParams.getKeyAlgorithm() + " not supported");
        }
        
        SubjectPublicKeyInfo subjPubKeyInfo = new SubjectPublicKeyInfo(new AlgorithmIdentifier(
                PKCSObjectIdentifiers.rsaEncryption), rsaKey.PublicKey);    
        
        ExtensionsGenerator extGen = new ExtensionsGenerator();
        // Both basicConstraints and keyUsage are marked critical; keyUsage takes the integer bit
        // mask from CertParams, the same form parseCertRequest writes back with KeyUsageToInt.
        extGen.addExtension(Extension.basicConstraints, true, new BasicConstraints(certParams.getIsCa()));
        extGen.addExtension(Extension.keyUsage, true, new KeyUsage(certParams.getKeyUsage()));
        BcX509ExtensionUtils extUtils = new BcX509ExtensionUtils(new Sha1DigestCalculator());
        // The key identifier is the SHA-1 hash over the public key info. The same key is hashed
        // again below from the built request, so the stored key id equals the extension value.
        SubjectKeyIdentifier subjectKeyIdentifier = extUtils.createSubjectKeyIdentifier(subjPubKeyInfo);
        extGen.addExtension(Extension.subjectKeyIdentifier, false, subjectKeyIdentifier);

        // The CRL distribution points extension is added only when at least one URI is configured;
        // with an empty list the request carries no such extension.
        if (certParams.getCrlDistributionPoints().size() > 0) {
            List<DistributionPoint> dPoints = new ArrayList<>();
            for (String s : certParams.getCrlDistributionPoints()) {
                // Each URI becomes its own DistributionPoint with a full name and no reasons or
                // CRL issuer, which is exactly the shape parseCertRequest reads back.
                DistributionPointName dpName = new DistributionPointName(
                        new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, s)));
                dPoints.add(new DistributionPoint(dpName, null, null));
            }
            
            extGen.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(
                    dPoints.toArray(new DistributionPoint[dPoints.size()])));
        }
        
        // Requested extensions travel in the PKCS#9 extensionRequest attribute; parseCertRequest
        // looks only in this attribute when reading a request back.
        PKCS10CertificationRequestBuilder b = new PKCS10CertificationRequestBuilder(new X500Name(certParams
                .certSubjectName().toString()), subjPubKeyInfo).addAttribute(
                PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extGen.generate());
        // Building the request signs it through the hsm content signer with SHA-256 over the
        // encoded request info.
        PKCS10CertificationRequest request = b.build(signer);
        
        CertRequest certRequest = new CertRequest(certParams);
        // The private exponent is kept with the request record because nothing else in this method
        // retains the generated key.
        certRequest.setPrivateKey(rsaKey.PrivateExponent);
        certRequest.setRequestData(request.getEncoded());

        SubjectKeyIdentifier subjectKeyId = extUtils.createSubjectKeyIdentifier(request.getSubjectPublicKeyInfo());
        if (subjectKeyId != null) {
            certRequest.setKeyId(Util.byteArrayToHexString(subjectKeyId.getKeyIdentifier()));
        }
        
        return certRequest;
    }    
    
    @SuppressWarnings("unused")
    @Deprecated
    private PKCS10CertificationRequest CreateCertficationRequest(String subjectName) throws IOException,
            PayShield9000Exception {

        PayShield9000RsaKey rsaKey = hsm.GenerateRsaKey(IPayShield9000.RsaKeyUsage.SIGNATURE_ONLY, 2048,
                IPayShield9000.PublicKeyEncodingRule.COMPLEMENT_OF_TWO, 3);
        ContentSigner signer = new PayShield9000ContentSigner(hsm, IPayShield9000.HashAlgorithm.SHA_256,
                rsaKey.PrivateExponent);

        SubjectPublicKeyInfo subjPubKeyInfo = new SubjectPublicKeyInfo(AlgorithmIdentifier.getInstance(
                PKCSObjectIdentifiers.rsaEncryption), rsaKey.PublicKey);

        ExtensionsGenerator extGen = new ExtensionsGenerator();
        extGen.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        extGen.addExtension(Extension.keyUsage, true,
                new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyCertSign | KeyUsage.cRLSign));
        BcX509ExtensionUtils extUtils = new BcX509ExtensionUtils(new Sha1DigestCalculator());
        SubjectKeyIdentifier subjectKeyIdentifier = extUtils.createSubjectKeyIdentifier(subjPubKeyInfo);
        extGen.addExtension(Extension.subjectKeyIdentifier, false, subjectKeyIdentifier);

        PKCS10CertificationRequestBuilder b = new PKCS10CertificationRequestBuilder(new X500Name(subjectName), subjPubKeyInfo)
                .addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extGen.generate());
        return b.build(signer);
    }    

    /**
     * Returns null instead of throwing on any failure, whether the bytes do not parse or the
     * request signature does not verify; both cases are logged, and callers must check for null.
     */
    @Override
    public CertParams validateCertRequest(byte[] csrFile) {
        try {
            if (builder == null) {
                builder = CertificateBuilder.getInstance(hsm);
            }
            PKCS10CertificationRequest request = CertificateBuilder.parseCertificationRequest(csrFile);
            boolean isRequestValid = CertificateBuilder.validateCertificationRequest(request);
            if (isRequestValid) {
                // Only a request whose signature verified is turned into CertParams.
                return parseCertRequest(request);
            } else {
                LOG.error("ValidateCertRequest signature validation failed");
            }
        } catch (Exception e) {
            LOG.error("ValidateCertRequest failed", e);
        }
        return null;
    }
    
    @Override
    public Crl createCrl(CrlParams crlParams, List<CrlEntryParams> crlEntries, Certificate issuerCert, Crl previousCrl) throws Exception {
        
        if (builder == null) {
            builder = CertificateBuilder.getInstance(hsm);
        }       

        // The issuer certificate is parsed from its stored DER and its stored private exponent is
        // passed to the builder to sign the CRL.
        X509Certificate cert = CertificateBuilder.parseCertificate(issuerCert.getCertData());
        
        X509CRLHolder previousCrlHolder = null;
        // previousCrl is optional; when given, its stored DER is wrapped in a holder and passed on
        // to the builder together with the new entries.
        if (previousCrl != null) {
            previousCrlHolder = new X509CRLHolder(previousCrl.getCrlData());
        }
        X509CRLHolder crlHolder = builder.createCrl(cert, issuerCert.getPrivateKey(), new Date(
                crlParams.getThisUpdate()), new Date(crlParams.getNextUpdate()), crlEntries, previousCrlHolder);
        
        Crl crl = new Crl(crlParams);
        crl.setIssuerName(issuerCert.getFullSubjectName());
        crl.setIssuerCertId(issuerCert.getId());
        crl.setCrlData(crlHolder.getEncoded());
        // The CRL takes its issuer's level, so a CRL signed by a level-1 CA is stored at level 1.
        crl.setLevel(issuerCert.getLevel()); 

        return crl;
    }
    
    @Override
    public Crl createCrlFromFile(byte[] data) throws CertificateException, CRLException, IOException {
        
        // The CRL is parsed with the standard JCA X.509 factory; no signature or issuer check is
        // made here, and the original bytes are stored unchanged at the end.
        X509CRL x509CRL = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(
                new ByteArrayInputStream(data));
        
        Crl crl = new Crl();
        crl.setIssuerName(x509CRL.getIssuerDN().getName());
        crl.setThisUpdate(new Timestamp(x509CRL.getThisUpdate().getTime()));
        crl.setNextUpdate(new Timestamp(x509CRL.getNextUpdate().getTime()));
        
        // The CRL is re-encoded into a Bouncy Castle holder because the authority key identifier
        // is read through Bouncy Castle's extension API; when the CRL has none, the issuer key
        // identifier stays unset.
        X509CRLHolder h = new X509CRLHolder(x509CRL.getEncoded());
        AuthorityKeyIdentifier issuerKeyId = AuthorityKeyIdentifier.fromExtensions(h.getExtensions());
        if (issuerKeyId != null) {
            crl.setIssuerKeyIdentifier(Util.byteArrayToHexString(issuerKeyId.getKeyIdentifier()));
        }
        
        // getRevokedCertificates returns null when the CRL lists no entries, hence the check
        // before looping.
        Set<? extends X509CRLEntry> revokedCertList = x509CRL.getRevokedCertificates();
        if (revokedCertList != null) {
            for (X509CRLEntry cert : revokedCertList) {
                // Serials go through BigInteger.toByteArray, like every other serial in this
                // class, so hex strings match; a serial whose top bit is set gains a leading zero
                // byte, e.g. 128 gives bytes 00 80.
                crl.addEntry(Util.byteArrayToHexString(cert.getSerialNumber().toByteArray()));
            }
        }
        
        crl.setCrlData(data);
        return crl;
    }

    /**
     * Reads only the issuer name and the two update times; revoked entries and extensions are
     * ignored.
     */
    public CrlParams parseCrl(byte[] crlData) throws CertificateException, CRLException {

        X509CRL x509CRL = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(
                new ByteArrayInputStream(crlData));
        
        CrlParams crlParams = new CrlParams();
        crlParams.setIssuerName(x509CRL.getIssuerDN().getName());
        crlParams.setThisUpdate(x509CRL.getThisUpdate().getTime());
        crlParams.setNextUpdate(x509CRL.getNextUpdate().getTime());
        
        return crlParams;        
    }
    
    /**
     * Lookup is by serial number alone: the certificate's serial is searched among the CRL
     * entries, and getRevokedCertificate returns null when there is no match, giving false.
     */
    @Override
    public boolean checkCertInCrl(byte[] certData, byte[] crlData) throws CertificateException, CRLException {

        X509CRL x509CRL = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(
                new ByteArrayInputStream(crlData));
        X509Certificate x509Cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(certData));

        return null != x509CRL.getRevokedCertificate(x509Cert.getSerialNumber());
    }    
    
    /**
     * Produces the CertParams for a request: subject attributes, key algorithm name, RSA key
     * length, and any key usage, basic constraints and CRL distribution points it requests.
     */
    private CertParams parseCertRequest(PKCS10CertificationRequest request) throws IOException {
        CertParams certParams = new CertParams(getX509Name(request.getSubject()));
        
        AlgorithmNameFinder nameFinder = new DefaultAlgorithmNameFinder();
        SubjectPublicKeyInfo keyInfo = request.getSubjectPublicKeyInfo();
        certParams.setKeyAlgorithm(nameFinder.getAlgorithmName(keyInfo.getAlgorithm()));
        
        // The key is decoded as an RSA public key, so the length is the modulus size in bits, e.g.
        // a 2048-bit modulus gives 2048.
        RSAPublicKey rsaKey = RSAPublicKey.getInstance(keyInfo.parsePublicKey());
        certParams.setKeyLength(rsaKey.getModulus().bitLength());
        
        // Extensions are read only from the extensionRequest attribute; when the request has no
        // such attribute the loops do nothing and those fields keep their CertParams defaults.
        Attribute[] attrs = request.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest);
        for (Attribute attr : attrs) {
            ASN1Encodable[] attrValues = attr.getAttributeValues();
            for (ASN1Encodable attrValue : attrValues) {
                Extensions ext = Extensions.getInstance(attrValue);
                
                if (ext != null) {
                    KeyUsage ku = KeyUsage.fromExtensions(ext);
                    if (ku != null) {
                        certParams.setKeyUsage(ru.galtatra.common.crypto.pkix.Util.KeyUsageToInt(ku));
                    }
                    
                    BasicConstraints bc = BasicConstraints.fromExtensions(ext);
                    if (bc != null) {
                        certParams.setIsCa(bc.isCA());
                        certParams.setPathLength(bc.getPathLenConstraint());
                    }
                    
                    // Every extension OID is walked, but only cRLDistributionPoints is decoded
                    // from its octet string here; key usage and basic constraints were already
                    // taken above.
                    Enumeration en = ext.oids();
                    while (en.hasMoreElements()) {
                        ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) en.nextElement();
                        Extension extVal = ext.getExtension(oid);

                        ASN1OctetString oct = extVal.getExtnValue();
                        ASN1InputStream extIn = new ASN1InputStream(new ByteArrayInputStream(oct.getOctets()));

                        if (oid.equals(Extension.cRLDistributionPoints)) {
                            CRLDistPoint p = CRLDistPoint.getInstance(extIn.readObject());
                            DistributionPoint[] points = p.getDistributionPoints();
                            for (int i = 0; i != points.length; i++) {
                                DistributionPointName dpn = points[i].getDistributionPoint();
                                if (dpn != null) {
                                    // Only full-name distribution points are read; name-relative
                                    // ones and points with no name are skipped.
                                    if (dpn.getType() == DistributionPointName.FULL_NAME) {
                                        GeneralName[] genNames = GeneralNames.getInstance(dpn.getName()).getNames();
                                        for (int j = 0; j != genNames.length; j++) {
                                            // Each general name is read as an IA5String, the form
                                            // URIs take; a general name of another kind, such as a
                                            // directory name, makes getInstance throw.
                                            certParams.addCrlDistributionPoint(DERIA5String.getInstance(
                                                    genNames[j].getName()).getString());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return certParams;
    }
    
    /**
     * Same extraction as parseCertRequest, but from a finished certificate, so it also takes the
     * validity dates and reads extensions from the TBS part.
     */
    public CertParams parseCerificate(byte[] certFile) throws CertificateException, IOException {
        
        X509Certificate x509Cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(certFile));

        // The certificate is parsed by the JCA factory for dates and then re-parsed as a Bouncy
        // Castle ASN.1 structure to reach the subject, key info and extensions.
        org.bouncycastle.asn1.x509.Certificate cert = org.bouncycastle.asn1.x509.Certificate
                .getInstance(ASN1Sequence.fromByteArray(x509Cert.getEncoded()));
        
        CertParams certParams  = new CertParams (getX509Name(cert.getSubject()));
        
        certParams.setDateFrom(x509Cert.getNotBefore().getTime());
        certParams.setDateTo(x509Cert.getNotAfter().getTime());
        
        AlgorithmNameFinder nameFinder = new DefaultAlgorithmNameFinder();
        SubjectPublicKeyInfo keyInfo = cert.getSubjectPublicKeyInfo();
        certParams.setKeyAlgorithm(nameFinder.getAlgorithmName(keyInfo.getAlgorithm()));
        
        RSAPublicKey rsaKey = RSAPublicKey.getInstance(keyInfo.parsePublicKey());
        certParams.setKeyLength(rsaKey.getModulus().bitLength());
        
        // Extensions may be absent, for example in a version 1 certificate; then key usage, basic
        // constraints and distribution points stay unset.
        Extensions ext = cert.getTBSCertificate().getExtensions();
        
        if (ext != null) {
            KeyUsage ku = KeyUsage.fromExtensions(ext);
            if (ku != null) {
                certParams.setKeyUsage(ru.galtatra.common.crypto.pkix.Util.KeyUsageToInt(ku));
            }
            
            BasicConstraints bc = BasicConstraints.fromExtensions(ext);
            if (bc != null) {
                certParams.setIsCa(bc.isCA());
                certParams.setPathLength(bc.getPathLenConstraint());
            }
            
            Enumeration en = ext.oids();
            
            while (en.hasMoreElements()) {
                ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) en.nextElement();
                Extension extVal = ext.getExtension(oid);

                ASN1OctetString oct = extVal.getExtnValue();
                ASN1InputStream extIn = new ASN1InputStream(new ByteArrayInputStream(oct.getOctets()));

                
                if (oid.equals(Extension.cRLDistributionPoints)) {
                    CRLDistPoint p = CRLDistPoint.getInstance(extIn.readObject());
                    DistributionPoint[] points = p.getDistributionPoints();
                    for (int i = 0; i != points.length; i++) {

                        DistributionPointName dpn = points[i].getDistributionPoint();
                        if (dpn != null) {
                            if (dpn.getType() == DistributionPointName.FULL_NAME) {
                                GeneralName[] genNames = GeneralNames.getInstance(dpn.getName()).getNames();
                                for (int j = 0; j != genNames.length; j++) {
                                    certParams.addCrlDistributionPoint(DERIA5String.getInstance(genNames[j].getName())
                                            .getString());
                                }
                            }
                        }
                    }
                }
            }
        }
        return certParams;
    }
    
    @Override
    public void validateCerificate(Certificate subjectCert, Certificate issuerCert) throws Exception {
        if (builder == null) {
            builder = CertificateBuilder.getInstance(hsm);
        }
        // Both certificates are parsed from their stored DER; a false result becomes an exception,
        // so a normal return means the check passed, and parse errors propagate to the caller.
        if (!CertificateBuilder.validateCertificate(CertificateBuilder.parseCertificate(subjectCert.getCertData()),
                CertificateBuilder.parseCertificate(issuerCert.getCertData()))) {
            throw new Exception("Certificate not valid");
        }
    }

    @Override
    public Certificate createCertificateFromFile(byte[] data) throws Exception {
        
        // Builds an entity from imported bytes without using the hsm; no private key, parent id or
        // level is set, and the given bytes are stored as they are.
        X509Certificate x509Cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(data));

        X509CertificateHolder h = new X509CertificateHolder(x509Cert.getEncoded());

        Certificate cert = new Certificate(getX509Name(h.getSubject()));
        cert.setValidFrom(new Timestamp(x509Cert.getNotBefore().getTime()));
        cert.setExpiryDate(new Timestamp(x509Cert.getNotAfter().getTime()));
        cert.setSerialNumber(Util.byteArrayToHexString(x509Cert.getSerialNumber().toByteArray()));
        cert.setCertData(data);
        
        // The key id is set from the extension or a computed hash; the issuer key id is set only
        // when the certificate has an authority key identifier.
        String keyId = getSubjectKeyId(h);
        if (keyId != null) {
            cert.setKeyId(keyId);
        }
        
        keyId = getIssuerKeyId(h);
        if (keyId != null) {
            cert.setIssuerKeyIdentifier(keyId);
        }
        
        return cert;
    }
    
    /**
     * Prefers the SubjectKeyIdentifier extension; when it is missing, the id is computed as the
     * SHA-1 hash of the subject public key info, the same method createCertRequest uses, so both
     * paths give the same id for the same key.
     */
    private String getSubjectKeyId(X509CertificateHolder h) {
        String id = null;
        
        BcX509ExtensionUtils extUtils = new BcX509ExtensionUtils(new Sha1DigestCalculator());
        
        SubjectKeyIdentifier subjectKeyId = SubjectKeyIdentifier.fromExtensions(h.getExtensions());
        if (subjectKeyId == null) {
            subjectKeyId = extUtils.createSubjectKeyIdentifier(h.getSubjectPublicKeyInfo());
        }
        if (subjectKeyId != null) {
            id = Util.byteArrayToHexString(subjectKeyId.getKeyIdentifier());
        }
        return id;
    }
    
    private String getIssuerKeyId(X509CertificateHolder h) {
        String id = null;
        // Returns null when the certificate carries no authority key identifier extension.
        AuthorityKeyIdentifier issuerKeyId = AuthorityKeyIdentifier.fromExtensions(h.getExtensions());
        if (issuerKeyId != null) {
            id = Util.byteArrayToHexString(issuerKeyId.getKeyIdentifier());
        }
        return id;
    }    
    
    /**
     * Copies only six attributes, CN, OU, O, L, C and E, into the subject map; any other attribute
     * type in the name is dropped, e.g. CN=Root, O=Org gives just the CN and O entries.
     */
    private CertificateSubjectName getX509Name(X500Name name) {
        CertificateSubjectName subjectName = new CertificateSubjectName();
        addX509Attr(name, BCStyle.CN, subjectName);
        addX509Attr(name, BCStyle.OU, subjectName);
        addX509Attr(name, BCStyle.O, subjectName);
        addX509Attr(name, BCStyle.L, subjectName);
        addX509Attr(name, BCStyle.C, subjectName);
        addX509Attr(name, BCStyle.E, subjectName);
        return subjectName;
    }
    
    private boolean addX509Attr(X500Name name, ASN1ObjectIdentifier oid, CertificateSubjectName subjectName) {
        // Only the first RDN of the type and its first value are kept, so a name with two OU
        // values keeps just the first; the map key is the Bouncy Castle display name of the OID.
        RDN[] rdns = name.getRDNs(oid);
        if ((rdns != null) && (rdns.length > 0)) {
            subjectName.put(BCStyle.INSTANCE.oidToDisplayName(oid), rdns[0].getFirst().getValue().toString());
            return true;
        }
        return false;
    }
    
}
