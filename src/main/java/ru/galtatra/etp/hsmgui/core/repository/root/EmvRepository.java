/*
 * Spring Data JPA access to EMV certificate entities: lists by type, lookup by key id, and the
 * next serial number under a parent.
 */
package ru.galtatra.etp.hsmgui.core.repository.root;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

import ru.galtatra.etp.hsmgui.core.entities.root.EmvCertificateEntity;

public interface EmvRepository extends JpaRepository<EmvCertificateEntity, Long> {

    List<EmvCertificateEntity> findEmvCertificateEntityByType(EmvCertificateEntity.CertificateType type);

    EmvCertificateEntity findEmvCertificateEntityByKeyId(String keyId);

    /**
     * A parent with no children yields 0 + 1 = 1; otherwise the highest existing serial plus one.
     */
    @Query("select coalesce(max(e.serialNumber), 0) + 1 from EmvCertificateEntity e where e.parentCert = ?1")
    Integer getNewSerialNumber(EmvCertificateEntity parent);
}
