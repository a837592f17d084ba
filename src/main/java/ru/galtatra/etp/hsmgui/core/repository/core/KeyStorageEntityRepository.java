package ru.galtatra.etp.hsmgui.core.repository.core;

import java.util.Date;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

import ru.galtatra.etp.hsmgui.core.entities.core.KeyStorageEntity;

public interface KeyStorageEntityRepository extends JpaRepository<KeyStorageEntity, Long> {

    Optional<KeyStorageEntity> findTopByOrderByDatedDesc();

    /** The key in force at the date: the newest one issued at or before it. */
    @Query(value = "select * from key_storage where dated <= ?1 order by dated desc, id desc limit 1", nativeQuery = true)
    Optional<KeyStorageEntity> findKeyByDate(Date date);
}
