package ru.galtatra.etp.hsmgui.core.repository.core;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

import ru.galtatra.etp.hsmgui.core.entities.core.CrlEntry;

public interface CrlEntryRepository extends JpaRepository<CrlEntry, Long> {

    /** Pending entries (not yet in a CRL) of the certificates issued by the given issuer. */
    @Query("select e from CrlEntry e where e.crlId is null and e.certId in "
            + "(select c.id from Certificate c where c.parentCertId = ?1)")
    List<CrlEntry> findAllByParentCertificate(long issuerCertId);
}
