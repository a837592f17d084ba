/*
 * Spring Data JPA access to settings keyed by a String, with lookup by name and a query for every
 * setting except one name.
 */
package ru.galtatra.etp.hsmgui.core.repository.core;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

import ru.galtatra.etp.hsmgui.core.entities.core.Setting;

public interface SettingRepository extends JpaRepository<Setting, String> {

    Setting findOneByName(String name);

    @Query("select s from Setting s where s.name <> ?1")
    List<Setting> findAllExcludeByName(String name);
}
