/*
 * Spring Data JPA lookups of stored CRLs by level and by issuer; both list queries return the
 * newest creation date first.
 */
package ru.galtatra.etp.hsmgui.core.repository.core;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

import ru.galtatra.etp.hsmgui.core.entities.core.Crl;

public interface CrlRepository extends JpaRepository<Crl, Long> {

    List<Crl> findAllByLevelOrderByCreationDateDesc(int level);

    @Query("select c from Crl c where c.level = ?1 and c.issuerCertId = ?2 order by c.creationDate desc")
    List<Crl> findAllByIssuer(int level, long issuerCertId);

    /**
     * Spring Data returns null here when the issuer has no CRL, since the return type is not
     * Optional.
     */
    Crl findFirstByIssuerCertIdOrderByNextUpdateDesc(long issuerCertId);
}
