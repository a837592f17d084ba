/*
 * Maps a row of the emv_certificate table: a named EMV certificate with serial, type, device
 * serial and model, expiry, status, parent certificate, private key, public key modulus, encoded
 * data and key id. Type is stored by constant name while status is stored as an int ordinal.
 * parentCert links to another row of the same table through parent_cert_id.
 */
package ru.galtatra.etp.hsmgui.core.entities.root;

import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "emv_certificate")
public class EmvCertificateEntity {

    /**
     * Each type carries an int code, ROOT 0 and CAD 1, which fromCode maps back to the constant.
     */
    public enum CertificateType {
        ROOT(0), CAD(1);

        private final int code;

        CertificateType(int code) {
            this.code = code;
        }

        /**
         * Linear search over the constants: fromCode(1) returns CAD, and fromCode(5) throws
         * IllegalArgumentException.
         */
        public static CertificateType fromCode(int code) {
            for (CertificateType t : values()) {
                if (t.code == code) {
                    return t;
                }
            }
            throw new IllegalArgumentException("Неизвестный тип сертификата: " + code);
        }
    }

    /**
     * Persisted as its ordinal through toInt: 0 Active, 1 Expired.
     */
    public enum Status {
        Active, Expired;

        public int toInt() { return ordinal(); }
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;
    private Integer serialNumber;

    /**
     * Saved as the name ROOT or CAD, not as the int code; the code is used only by fromCode.
     */
    @Enumerated(EnumType.STRING)
    private CertificateType type;

    @Column(name = "device_sn")
    private String deviceSN;

    private String deviceModel;
    private Timestamp expiryDate;
    private int status;

    /**
     * Self-reference where null means no parent; JPA loads a many-to-one eagerly by default, so
     * the whole chain of parents loads with the entity.
     */
    @ManyToOne
    @JoinColumn(name = "parent_cert_id")
    private EmvCertificateEntity parentCert;

    private byte[] privateKey;
    private byte[] publicKeyModulus;
    private byte[] certData;
    private String keyId;

    @Transient
    private String issuerName;

    /**
     * Prints only id, name, type, serial and device serial, leaving key material and certificate
     * bytes out of the text.
     */
    @Override
    public String toString() {
        return "ID=" + id + ", name=" + name + ", type=" + type + ", serial=" + serialNumber + ", S/N=" + deviceSN;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Integer getSerialNumber() { return serialNumber; }
    public void setSerialNumber(Integer serialNumber) { this.serialNumber = serialNumber; }
    public CertificateType getType() { return type; }
    public void setType(CertificateType type) { this.type = type; }
    public String getDeviceSN() { return deviceSN; }
    public void setDeviceSN(String deviceSN) { this.deviceSN = deviceSN; }
    public String getDeviceModel() { return deviceModel; }
    public void setDeviceModel(String deviceModel) { this.deviceModel = deviceModel; }
    public Timestamp getExpiryDate() { return expiryDate; }
    public void setExpiryDate(Timestamp expiryDate) { this.expiryDate = expiryDate; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public EmvCertificateEntity getParentCert() { return parentCert; }
    public void setParentCert(EmvCertificateEntity parentCert) { this.parentCert = parentCert; }
    public byte[] getPrivateKey() { return privateKey; }
    public void setPrivateKey(byte[] privateKey) { this.privateKey = privateKey; }
    public byte[] getPublicKeyModulus() { return publicKeyModulus; }
    public void setPublicKeyModulus(byte[] publicKeyModulus) { this.publicKeyModulus = publicKeyModulus; }
    public byte[] getCertData() { return certData; }
    public void setCertData(byte[] certData) { this.certData = certData; }
    public String getKeyId() { return keyId; }
    public void setKeyId(String keyId) { this.keyId = keyId; }
    public String getIssuerName() { return issuerName; }
    public void setIssuerName(String issuerName) { this.issuerName = issuerName; }
}
