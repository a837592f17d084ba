/*
 * Spring Data JPA access to log records, plus a query for those whose exported flag is false, in
 * ascending id order.
 */
package ru.galtatra.etp.hsmgui.core.repository.core;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

import ru.galtatra.etp.hsmgui.core.entities.core.LogTableEntity;

public interface LogTableEntityRepository extends JpaRepository<LogTableEntity, Long> {

    @Query("select l from LogTableEntity l where l.exported = false order by l.id")
    List<LogTableEntity> findNotExportedLogs();
}
