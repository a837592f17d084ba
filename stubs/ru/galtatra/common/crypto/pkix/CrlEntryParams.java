// Stand-in: software replacement of the maker's library: CRL entry (serialHex = hex of BigInteger.toByteArray()).
package ru.galtatra.common.crypto.pkix;

public class CrlEntryParams {

    public final String serialHex;
    public final long revocationDate;
    public final RevocationReason reason;

    public CrlEntryParams(String serialHex, long revocationDate, RevocationReason reason) {
        this.serialHex = serialHex;
        this.revocationDate = revocationDate;
        this.reason = reason;
    }
}
