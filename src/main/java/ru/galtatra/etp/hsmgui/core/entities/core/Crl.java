/*
 * Maps a row of the crl table: issuer certificate id, issuer name and key identifier, level, the
 * thisUpdate and nextUpdate times, creation time and the encoded CRL bytes. Beside the columns
 * sits a transient set of hex serial numbers: addEntry fills it and checkEntry tests membership.
 * Lookups therefore work only on an instance filled in memory, and the set is empty on an entity
 * loaded from the database.
 */
package ru.galtatra.etp.hsmgui.core.entities.core;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import ru.galtatra.etp.hsmgui.core.CrlParams;

@Entity
@Table(name = "crl")
public class Crl {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long issuerCertId;
    private String issuerName;
    private String issuerKeyIdentifier;
    private int level;
    private Timestamp thisUpdate;
    private Timestamp nextUpdate;
    private Timestamp creationDate;
    private byte[] crlData;

    /** Serial numbers (hex) of the revoked certificates read from an imported file. */
    @Transient
    private Set<String> entries = new HashSet<>();

    public Crl() {
    }

    /**
     * Copies the issuer name and both times from CrlParams; issuerCertId, key identifier, level,
     * creation date and data stay unset.
     */
    public Crl(CrlParams params) {
        issuerName = params.getIssuerName();
        thisUpdate = new Timestamp(params.getThisUpdate());
        nextUpdate = new Timestamp(params.getNextUpdate());
    }

    /**
     * Matching is exact string equality, so "0A1F" and "0a1f" count as different serials; adding
     * the same serial twice keeps one entry.
     */
    public void addEntry(String serialHex) { entries.add(serialHex); }
    public boolean checkEntry(String serialHex) { return entries.contains(serialHex); }

    /**
     * Four lines prefixed by indent spaces; the entries set is left out of the text.
     */
    public String toLogString(int indent) {
        String pad = " ".repeat(indent);
        return pad + "Издатель: " + issuerName + "\n"
                + pad + "Идентификатор ключа издателя: " + issuerKeyIdentifier + "\n"
                + pad + "Дата выпуска: " + thisUpdate + "\n"
                + pad + "Следующий выпуск: " + nextUpdate;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Long getIssuerCertId() { return issuerCertId; }
    public void setIssuerCertId(Long issuerCertId) { this.issuerCertId = issuerCertId; }
    public String getIssuerName() { return issuerName; }
    public void setIssuerName(String issuerName) { this.issuerName = issuerName; }
    public String getIssuerKeyIdentifier() { return issuerKeyIdentifier; }
    public void setIssuerKeyIdentifier(String issuerKeyIdentifier) { this.issuerKeyIdentifier = issuerKeyIdentifier; }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public Timestamp getThisUpdate() { return thisUpdate; }
    public void setThisUpdate(Timestamp thisUpdate) { this.thisUpdate = thisUpdate; }
    public Timestamp getNextUpdate() { return nextUpdate; }
    public void setNextUpdate(Timestamp nextUpdate) { this.nextUpdate = nextUpdate; }
    public Timestamp getCreationDate() { return creationDate; }
    public void setCreationDate(Timestamp creationDate) { this.creationDate = creationDate; }
    public byte[] getCrlData() { return crlData; }
    public void setCrlData(byte[] crlData) { this.crlData = crlData; }
}
