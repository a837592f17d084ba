/*
 * Service contract for stored certificates: reading them by id, level, parent or key id, issuing
 * root and subordinate certificates and requests, and importing certificates made elsewhere.
 */
package ru.galtatra.etp.hsmgui.core.service.core;

import java.util.List;

import ru.galtatra.etp.hsmgui.core.CertParams;
import ru.galtatra.etp.hsmgui.core.entities.core.CertRequest;
import ru.galtatra.etp.hsmgui.core.entities.core.Certificate;

public interface CertificateService {

    Certificate getCertificate(Long id) throws Exception;

    List<Certificate> getWithoutParentCertCertificateList();

    List<Certificate> getByParentCertificateList(Long parentCertId);

    List<Certificate> getCertificateList(int certLevel) throws Exception;

    List<Certificate> getByParentCertificateList(int certLevel, Long parentCertId) throws Exception;

    List<Certificate> getByKeyIdCertificateList(int certLevel, String keyId);

    Certificate createRootCertificate(CertParams certParams) throws Exception;

    Certificate createSubCertificate(CertParams certParams, Long parentCertId, byte[] csrRequestData) throws Exception;

    CertRequest createCertRequest(CertParams certParams) throws Exception;

    CertParams validateCertRequest(byte[] csrRequestData) throws Exception;

    /**
     * The tests expect a status text back, empty when there is nothing to report, and an exception
     * for a duplicate, a missing request or issuer, or a bad signature.
     */
    String importCertificate(byte[] certData, int certLevel) throws Exception;

    void importCertFileSave(byte[] certData) throws Exception;
}
