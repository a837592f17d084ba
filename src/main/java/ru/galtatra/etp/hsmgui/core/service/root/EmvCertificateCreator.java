/*
 * Builds EMV root certificates, and subordinate ones from a request's bytes, returning the
 * resulting entity.
 */
package ru.galtatra.etp.hsmgui.core.service.root;

import ru.galtatra.etp.hsmgui.core.entities.root.EmvCertificateEntity;

public interface EmvCertificateCreator {

    EmvCertificateEntity createEmvRootCertificate(EmvCertificateEntity certificate) throws Exception;

    EmvCertificateEntity createEmvSubCertificate(EmvCertificateEntity certificate, byte[] subCaRequestData)
            throws Exception;
}
