/*
 * Spring Data repository for CertRequest; findAllByKeyId is derived from its name and returns
 * every request whose keyId equals the argument.
 */
package ru.galtatra.etp.hsmgui.core.repository.core;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

import ru.galtatra.etp.hsmgui.core.entities.core.CertRequest;

public interface CertRequestRepository extends JpaRepository<CertRequest, Long> {

    List<CertRequest> findAllByKeyId(String keyId);
}
