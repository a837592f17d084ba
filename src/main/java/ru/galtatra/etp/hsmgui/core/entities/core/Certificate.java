/*
 * Maps a row of the certificate table: an issued certificate's subject parts, serial, key
 * identifiers, validity window, encoded data, private key and its place in the hierarchy through
 * parentCertId and level. The CertParams constructor fills subject, validity, key settings, Active
 * status and creation time, while the subject-only constructor fills just the six name parts.
 * getSubjectName rebuilds an escaped, comma-joined subject string from the stored columns, and
 * getStatusAsString and toLogString format the record for logs.
 */
package ru.galtatra.etp.hsmgui.core.entities.core;

import java.sql.Timestamp;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import ru.galtatra.etp.hsmgui.core.CertParams;
import ru.galtatra.etp.hsmgui.core.CertificateSubjectName;

@Entity
@Table(name = "certificate")
public class Certificate {

    /**
     * Persisted as its ordinal through toInt: 0 Active, 1 RevocationPending, 2 Revoked, 3 Expired;
     * the order must stay fixed for stored rows to keep their meaning.
     */
    public enum Status {
        Active, RevocationPending, Revoked, Expired;

        public int toInt() { return ordinal(); }
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * A null parentCertId marks a certificate with no parent, which is what
     * findAllWithoutParentCert selects; level is matched together with parentCertId or keyId in
     * the repository queries.
     */
    private Long parentCertId;
    private int level;
    private int status;
    private String cn;
    private String department;
    private String company;
    private String city;
    private String country;
    private String email;
    private String serialNumber;
    private String keyId;
    private String issuerKeyIdentifier;
    private Timestamp validFrom;
    private Timestamp expiryDate;
    private Timestamp creationDate;
    private byte[] certData;
    private byte[] privateKey;
    private String keyAlgorithm;
    private int keyLength;

    /**
     * Not persisted, so it is null on every entity loaded from the table until set.
     */
    @Transient
    private String issuerName;

    public Certificate() {
    }

    /**
     * Copies only the six subject parts; any part absent from the map leaves its field null.
     */
    public Certificate(CertificateSubjectName name) {
        cn = name.get("CN");
        department = name.get("OU");
        company = name.get("O");
        city = name.get("L");
        country = name.get("C");
        email = name.get("E");
    }

    /**
     * Takes the validity bounds as epoch milliseconds and always starts the certificate as Active,
     * whatever the params say.
     */
    public Certificate(CertParams params) {
        this(params.certSubjectName());
        validFrom = new Timestamp(params.getDateFrom());
        expiryDate = new Timestamp(params.getDateTo());
        keyAlgorithm = params.getKeyAlgorithm();
        keyLength = params.getKeyLength();
        status = Status.Active.toInt();
        creationDate = new Timestamp(System.currentTimeMillis());
    }

    /**
     * Re-creates the subject in the fixed order CN, OU, O, L, C, E, skipping null fields, then
     * relies on CertificateSubjectName.toString to backslash-escape backslash, comma, plus,
     * equals, quote, angle brackets and semicolon. Example: cn "Acme, Inc" and country "RU" with
     * the rest null give CN=Acme\, Inc,C=RU; all fields null give an empty string.
     */
    public String getSubjectName() {
        CertificateSubjectName name = new CertificateSubjectName();
        String[] keys = {"CN", "OU", "O", "L", "C", "E"};
        String[] values = {cn, department, company, city, country, email};
        for (int i = 0; i < keys.length; i++) {
            if (values[i] != null) {
                name.put(keys[i], values[i]);
            }
        }
        return name.toString();
    }

    /**
     * Returns exactly what getSubjectName returns, with no further attributes.
     */
    public String getFullSubjectName() { return getSubjectName(); }

    /**
     * Guards the index, so status 2 gives "Revoked" while 7 or -1 comes back as its digits instead
     * of throwing.
     */
    public String getStatusAsString() {
        return status >= 0 && status < Status.values().length ? Status.values()[status].name() : String.valueOf(status);
    }

    /**
     * Five lines prefixed by indent spaces; validFrom and expiryDate print in Timestamp.toString
     * form, or as "null" when unset.
     */
    public String toLogString(int indent) {
        String pad = " ".repeat(indent);
        return pad + "Субъект: " + getSubjectName() + "\n"
                + pad + "Серийный номер: " + serialNumber + "\n"
                + pad + "Идентификатор ключа: " + keyId + "\n"
                + pad + "Действителен с " + validFrom + " по " + expiryDate + "\n"
                + pad + "Статус: " + getStatusAsString();
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Long getParentCertId() { return parentCertId; }
    public void setParentCertId(Long parentCertId) { this.parentCertId = parentCertId; }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public String getCn() { return cn; }
    public void setCn(String cn) { this.cn = cn; }
    public String getDepartment() { return department; }
    public void setDepartment(String department) { this.department = department; }
    public String getCompany() { return company; }
    public void setCompany(String company) { this.company = company; }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getSerialNumber() { return serialNumber; }
    public void setSerialNumber(String serialNumber) { this.serialNumber = serialNumber; }
    public String getKeyId() { return keyId; }
    public void setKeyId(String keyId) { this.keyId = keyId; }
    public String getIssuerKeyIdentifier() { return issuerKeyIdentifier; }
    public void setIssuerKeyIdentifier(String issuerKeyIdentifier) { this.issuerKeyIdentifier = issuerKeyIdentifier; }
    public Timestamp getValidFrom() { return validFrom; }
    public void setValidFrom(Timestamp validFrom) { this.validFrom = validFrom; }
    public Timestamp getExpiryDate() { return expiryDate; }
    public void setExpiryDate(Timestamp expiryDate) { this.expiryDate = expiryDate; }
    public Timestamp getCreationDate() { return creationDate; }
    public void setCreationDate(Timestamp creationDate) { this.creationDate = creationDate; }
    public byte[] getCertData() { return certData; }
    public void setCertData(byte[] certData) { this.certData = certData; }
    public byte[] getPrivateKey() { return privateKey; }
    public void setPrivateKey(byte[] privateKey) { this.privateKey = privateKey; }
    public String getKeyAlgorithm() { return keyAlgorithm; }
    public void setKeyAlgorithm(String keyAlgorithm) { this.keyAlgorithm = keyAlgorithm; }
    public int getKeyLength() { return keyLength; }
    public void setKeyLength(int keyLength) { this.keyLength = keyLength; }
    public String getIssuerName() { return issuerName; }
    public void setIssuerName(String issuerName) { this.issuerName = issuerName; }
}
