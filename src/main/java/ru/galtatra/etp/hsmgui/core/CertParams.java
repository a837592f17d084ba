/*
 * Carries the inputs for issuing a certificate: a subject name plus validity window, CRL
 * distribution points, key algorithm and size, CA flag, key usage bits and path length. The
 * Certificate and CertRequest constructors copy the subject parts and key settings out of it, and
 * Certificate also wraps dateFrom and dateTo as its validity timestamps.
 */
package ru.galtatra.etp.hsmgui.core;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class CertParams {

    private CertificateSubjectName subjectName;
    /**
     * dateFrom and dateTo are epoch milliseconds; Certificate wraps them directly in Timestamp, so
     * an unset value of 0 becomes the epoch instant rather than null.
     */
    private long dateFrom;
    private long dateTo;
    private List<String> crlDistributionPoints = new ArrayList<>();
    /**
     * The RSA and 2048 defaults hold until the setters override them.
     */
    private String keyAlgorithm = "RSA";
    private int keyLength = 2048;
    private boolean isCa;
    private int keyUsage;
    private BigInteger pathLength;

    public CertParams(CertificateSubjectName subjectName) {
        this.subjectName = subjectName;
    }

    public CertificateSubjectName certSubjectName() { return subjectName; }
    public long getDateFrom() { return dateFrom; }
    public void setDateFrom(long dateFrom) { this.dateFrom = dateFrom; }
    public long getDateTo() { return dateTo; }
    public void setDateTo(long dateTo) { this.dateTo = dateTo; }
    /**
     * Returns the field's own list, so a caller adding to it changes these params.
     */
    public List<String> getCrlDistributionPoints() { return crlDistributionPoints; }
    public void addCrlDistributionPoint(String point) { crlDistributionPoints.add(point); }
    public String getKeyAlgorithm() { return keyAlgorithm; }
    public void setKeyAlgorithm(String keyAlgorithm) { this.keyAlgorithm = keyAlgorithm; }
    public int getKeyLength() { return keyLength; }
    public void setKeyLength(int keyLength) { this.keyLength = keyLength; }
    public boolean getIsCa() { return isCa; }
    public void setIsCa(boolean isCa) { this.isCa = isCa; }
    public int getKeyUsage() { return keyUsage; }
    public void setKeyUsage(int keyUsage) { this.keyUsage = keyUsage; }
    public BigInteger getPathLength() { return pathLength; }
    public void setPathLength(BigInteger pathLength) { this.pathLength = pathLength; }
}
