/*
 * Maps a row of the key_storage table: the owning user id, the key as a string, its check value
 * and a timestamp, with plain accessors and no logic.
 */
package ru.galtatra.etp.hsmgui.core.entities.core;

import java.sql.Timestamp;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A log-signing key under the LMK with its check value; in force from its date.
 */
@Entity
@Table(name = "key_storage")
public class KeyStorageEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * A bare id rather than a mapped User relation, so no user row is loaded with this one.
     */
    private Long userId;
    private String desKey;
    private String kcv;
    private Timestamp dated;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Long getUserId() { return userId; }
    public void setUserId(Long userId) { this.userId = userId; }
    public String getDesKey() { return desKey; }
    public void setDesKey(String desKey) { this.desKey = desKey; }
    public String getKcv() { return kcv; }
    public void setKcv(String kcv) { this.kcv = kcv; }
    public Timestamp getDated() { return dated; }
    public void setDated(Timestamp dated) { this.dated = dated; }
}
