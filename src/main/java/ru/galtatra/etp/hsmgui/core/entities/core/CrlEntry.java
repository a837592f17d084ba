/*
 * Maps a row of the crl_entry table recording one certificate revocation: certificate id and
 * serial, revocation time, reason code, a free-text comment and the crlId of the list that holds
 * it. The five-argument constructor fills everything but crlId and the title.
 */
package ru.galtatra.etp.hsmgui.core.entities.core;

import java.sql.Timestamp;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import ru.galtatra.common.crypto.pkix.RevocationReason;

/**
 * A revocation waiting for the next CRL while crlId is null.
 */
@Entity
@Table(name = "crl_entry")
public class CrlEntry {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long certId;
    private String serialNumber;
    private Timestamp revocationDate;
    /**
     * Kept as the int from RevocationReason.getCode rather than the enum, so reading it back needs
     * RevocationReason's code mapping.
     */
    private int revocationReason;
    private String comment;
    private Long crlId;

    /**
     * Display label only, never persisted and null after loading.
     */
    @Transient
    private String title;

    public CrlEntry() {
    }

    /**
     * A null reason throws NullPointerException at getCode; crlId is left null, so a new entry
     * starts out pending.
     */
    public CrlEntry(Long certId, String serialNumber, Timestamp revocationDate, RevocationReason reason, String comment) {
        this.certId = certId;
        this.serialNumber = serialNumber;
        this.revocationDate = revocationDate;
        this.revocationReason = reason.getCode();
        this.comment = comment;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Long getCertId() { return certId; }
    public void setCertId(Long certId) { this.certId = certId; }
    public String getSerialNumber() { return serialNumber; }
    public void setSerialNumber(String serialNumber) { this.serialNumber = serialNumber; }
    public Timestamp getRevocationDate() { return revocationDate; }
    public void setRevocationDate(Timestamp revocationDate) { this.revocationDate = revocationDate; }
    public int getRevocationReason() { return revocationReason; }
    public void setRevocationReason(int revocationReason) { this.revocationReason = revocationReason; }
    public String getComment() { return comment; }
    public void setComment(String comment) { this.comment = comment; }
    public Long getCrlId() { return crlId; }
    public void setCrlId(Long crlId) { this.crlId = crlId; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
}
