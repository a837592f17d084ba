/*
 * Spring Data JPA access to password history rows, with a check for a row matching both a user and
 * a password value.
 */
package ru.galtatra.etp.hsmgui.core.repository.core;

import org.springframework.data.jpa.repository.JpaRepository;

import ru.galtatra.etp.hsmgui.core.entities.core.PasswordHistoryEntity;
import ru.galtatra.etp.hsmgui.core.entities.core.User;

public interface PasswordHistoryEntityRepository extends JpaRepository<PasswordHistoryEntity, Long> {

    boolean existsByUserAndPassword(User user, String password);
}
