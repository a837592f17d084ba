/*
 * EMV certificate service: listing by type, fetching one, encoding it as raw or Base64 bytes,
 * writing a chain to a stream, generating root and subordinate certificates, and validating
 * requests.
 */
package ru.galtatra.etp.hsmgui.core.service.root;

import java.io.OutputStream;
import java.util.List;

import ru.galtatra.etp.hsmgui.core.EmvCertParams;
import ru.galtatra.etp.hsmgui.core.entities.root.EmvCertificateEntity;

public interface EmvService {

    List<EmvCertificateEntity> getCertificateList(int certType) throws Exception;

    EmvCertificateEntity getCertificate(Long id);

    byte[] getCertificateEncoded(Long id, boolean base64, String login) throws Exception;

    /**
     * Writes the chain into the caller's stream and also returns an entity, taking the same Base64
     * flag and login as the single-certificate download.
     */
    EmvCertificateEntity writeCertificateChain(OutputStream out, Long id, boolean base64, String login) throws Exception;

    EmvCertificateEntity generateRootCertificate(String name, String expirationDate) throws Exception;

    EmvCertificateEntity generateSubCertificate(String name, String expirationDate, Long parentCertId, byte[] csr)
            throws Exception;

    EmvCertParams validateRequest(byte[] csrData) throws Exception;
}
