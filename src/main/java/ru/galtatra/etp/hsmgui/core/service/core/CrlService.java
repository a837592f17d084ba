/*
 * Service contract for CRLs: listing and fetching them, listing revocations still pending for an
 * issuer, marking a certificate for revocation, generating a signed CRL over a period, and
 * importing CRL bytes.
 */
package ru.galtatra.etp.hsmgui.core.service.core;

import java.util.List;

import ru.galtatra.common.crypto.pkix.RevocationReason;
import ru.galtatra.etp.hsmgui.core.entities.core.Crl;
import ru.galtatra.etp.hsmgui.core.entities.core.CrlEntry;

public interface CrlService {

    List<Crl> getCrlList(int certLevel) throws Exception;

    List<Crl> getCrlList(int certLevel, long issuerCertId) throws Exception;

    Crl getLastCrl(long issuerCertId);

    Crl getCrl(long id);

    List<CrlEntry> getPendingRevocationCertList(long issuerCertId) throws Exception;

    Crl generateCrl(Long issuerCertId, Long period) throws Exception;

    String importCrl(byte[] crlData, int crlLevel) throws Exception;

    String revokeCertificate(Long certId, RevocationReason reason, String comment) throws Exception;
}
