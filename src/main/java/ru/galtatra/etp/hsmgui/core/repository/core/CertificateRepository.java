/*
 * Spring Data queries over Certificate by parent, level and key id. Derived methods build their
 * query from the method name, while three use explicit JPQL with positional parameters.
 */
package ru.galtatra.etp.hsmgui.core.repository.core;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

import ru.galtatra.etp.hsmgui.core.entities.core.Certificate;

public interface CertificateRepository extends JpaRepository<Certificate, Long> {

    /**
     * Uses an is null test, since comparing against a null parameter with equals would match no
     * rows.
     */
    @Query("select c from Certificate c where c.parentCertId is null")
    List<Certificate> findAllWithoutParentCert();

    List<Certificate> findAllByParentCertId(Long parentCertId);

    List<Certificate> findAllByLevelOrderByCreationDateDesc(int level);

    /**
     * ?1 binds level and ?2 parentCertId by position, so argument order matters.
     */
    @Query("select c from Certificate c where c.level = ?1 and c.parentCertId = ?2")
    List<Certificate> findAllByParentCertificate(int level, Long parentCertId);

    @Query("select c from Certificate c where c.level = ?1 and c.keyId = ?2")
    List<Certificate> findAllByKeyId(int level, String keyId);
}
