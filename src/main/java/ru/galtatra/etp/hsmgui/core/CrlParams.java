/*
 * Holds the issuer name and the two CRL times as epoch milliseconds; the Crl constructor copies
 * the name and wraps both times in Timestamp.
 */
package ru.galtatra.etp.hsmgui.core;

public class CrlParams {

    private String issuerName;
    private long thisUpdate;
    private long nextUpdate;

    public String getIssuerName() { return issuerName; }
    public void setIssuerName(String issuerName) { this.issuerName = issuerName; }
    public long getThisUpdate() { return thisUpdate; }
    public void setThisUpdate(long thisUpdate) { this.thisUpdate = thisUpdate; }
    public long getNextUpdate() { return nextUpdate; }
    public void setNextUpdate(long nextUpdate) { this.nextUpdate = nextUpdate; }
}
