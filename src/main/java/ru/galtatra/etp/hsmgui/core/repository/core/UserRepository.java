/*
 * Spring Data JPA access to users, with single-result lookups by login and by email.
 */
package ru.galtatra.etp.hsmgui.core.repository.core;

import org.springframework.data.jpa.repository.JpaRepository;

import ru.galtatra.etp.hsmgui.core.entities.core.User;

public interface UserRepository extends JpaRepository<User, Long> {

    User findByLogin(String login);

    User findByEmail(String email);
}
