/*
 * Low-level X.509 operations behind the certificate and CRL services: issuing root and subordinate
 * certificates, requests and CRLs, and turning certificate, request and CRL bytes back into
 * parameters or entities.
 */
package ru.galtatra.etp.hsmgui.core.service.core;

import java.io.IOException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.util.List;

import ru.galtatra.common.crypto.pkix.CrlEntryParams;
import ru.galtatra.etp.hsmgui.core.CertParams;
import ru.galtatra.etp.hsmgui.core.CrlParams;
import ru.galtatra.etp.hsmgui.core.entities.core.CertRequest;
import ru.galtatra.etp.hsmgui.core.entities.core.Certificate;
import ru.galtatra.etp.hsmgui.core.entities.core.Crl;

public interface CertificateCreatorService {

    Certificate createRootCertificate(CertParams certParams) throws Exception;

    Certificate createSubCertificate(CertParams certParams, Certificate parentCert, byte[] subCaRequestData)
            throws Exception;

    CertRequest createCertRequest(CertParams certParams) throws Exception;

    CertParams validateCertRequest(byte[] csrFile);

    Crl createCrl(CrlParams crlParams, List<CrlEntryParams> crlEntries, Certificate issuerCert, Crl previousCrl)
            throws Exception;

    Crl createCrlFromFile(byte[] data) throws CertificateException, CRLException, IOException;

    CrlParams parseCrl(byte[] crlData) throws CertificateException, CRLException;

    /**
     * The tests expect true for a certificate listed in the CRL and false for one that is not.
     */
    boolean checkCertInCrl(byte[] certData, byte[] crlData) throws CertificateException, CRLException;

    CertParams parseCerificate(byte[] certFile) throws CertificateException, IOException;

    /**
     * The tests expect the message "Certificate not valid" when the subject was not signed by the
     * issuer's key.
     */
    void validateCerificate(Certificate subjectCert, Certificate issuerCert) throws Exception;

    Certificate createCertificateFromFile(byte[] data) throws Exception;
}
