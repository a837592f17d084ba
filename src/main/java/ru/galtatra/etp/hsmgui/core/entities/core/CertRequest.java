/*
 * Maps a row of the cert_request table: a request's subject parts, key settings, key identifier,
 * private key bytes, request data and parent certificate id. The CertParams constructor copies the
 * six subject parts by display name, plus the key algorithm and length, and stamps creationDate
 * with the current time. keyId, privateKey, requestData and parentCertId stay null until their
 * setters run. Status is kept as an int ordinal, which toLogString maps back to the enum name.
 */
package ru.galtatra.etp.hsmgui.core.entities.core;

import java.sql.Timestamp;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import ru.galtatra.etp.hsmgui.core.CertParams;
import ru.galtatra.etp.hsmgui.core.CertificateSubjectName;

@Entity
@Table(name = "cert_request")
public class CertRequest {

    /**
     * Stored as its ordinal through toInt, so 0 is Created and 1 is CertificateIssued; inserting
     * or reordering constants changes what existing rows mean.
     */
    public enum Status {
        Created, CertificateIssued;

        public int toInt() { return ordinal(); }
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String cn;
    private String department;
    private String company;
    private String city;
    private String country;
    private String email;
    private String keyAlgorithm;
    private int keyLength;
    private String keyId;
    private byte[] privateKey;
    private byte[] requestData;
    private Long parentCertId;
    /**
     * Defaults to 0, which is Created, for a request built by either constructor.
     */
    private int status;
    private Timestamp creationDate;

    public CertRequest() {
    }

    /**
     * A subject part missing from the map comes back as null and stays null here; a name without E
     * leaves email null.
     */
    public CertRequest(CertParams params) {
        CertificateSubjectName name = params.certSubjectName();
        cn = name.get("CN");
        department = name.get("OU");
        company = name.get("O");
        city = name.get("L");
        country = name.get("C");
        email = name.get("E");
        keyAlgorithm = params.getKeyAlgorithm();
        keyLength = params.getKeyLength();
        creationDate = new Timestamp(System.currentTimeMillis());
    }

    /**
     * Builds a four-line block with every line prefixed by indent spaces; indent 2 puts two spaces
     * before each line, and a negative indent makes repeat throw IllegalArgumentException. status
     * must be 0 or 1, since Status.values()[status] throws ArrayIndexOutOfBoundsException for any
     * other value.
     */
    public String toLogString(int indent) {
        String pad = " ".repeat(indent);
        return pad + "CN: " + cn + ", OU: " + department + ", O: " + company + ", L: " + city
                + ", C: " + country + ", E: " + email + "\n"
                + pad + "Ключ: " + keyAlgorithm + " " + keyLength + "\n"
                + pad + "Идентификатор ключа: " + keyId + "\n"
                + pad + "Статус: " + Status.values()[status];
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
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
    public String getKeyAlgorithm() { return keyAlgorithm; }
    public void setKeyAlgorithm(String keyAlgorithm) { this.keyAlgorithm = keyAlgorithm; }
    public int getKeyLength() { return keyLength; }
    public void setKeyLength(int keyLength) { this.keyLength = keyLength; }
    public String getKeyId() { return keyId; }
    public void setKeyId(String keyId) { this.keyId = keyId; }
    public byte[] getPrivateKey() { return privateKey; }
    public void setPrivateKey(byte[] privateKey) { this.privateKey = privateKey; }
    public byte[] getRequestData() { return requestData; }
    public void setRequestData(byte[] requestData) { this.requestData = requestData; }
    public Long getParentCertId() { return parentCertId; }
    public void setParentCertId(Long parentCertId) { this.parentCertId = parentCertId; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public Timestamp getCreationDate() { return creationDate; }
    public void setCreationDate(Timestamp creationDate) { this.creationDate = creationDate; }
}
