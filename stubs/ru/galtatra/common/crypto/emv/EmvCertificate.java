// Stand-in: software replacement of the maker's library: EMV-like certificate (format: EmvCertificateBuilder).
package ru.galtatra.common.crypto.emv;

import org.bouncycastle.util.Arrays;

public class EmvCertificate {

    private final byte[] signedBlock;
    private final byte[] remainder;
    private final String deviceSN;
    private final String deviceModel;
    private final byte[] publicKeyModulus;

    EmvCertificate(byte[] signedBlock, byte[] remainder, String deviceSN, String deviceModel, byte[] publicKeyModulus) {
        this.signedBlock = signedBlock;
        this.remainder = remainder;
        this.deviceSN = deviceSN;
        this.deviceModel = deviceModel;
        this.publicKeyModulus = publicKeyModulus;
    }

    public byte[] getCertDataWithReminder(boolean withRemainder) {
        return withRemainder ? Arrays.concatenate(signedBlock, remainder) : signedBlock;
    }

    public String getDeviceSN() { return deviceSN; }

    public String getDeviceModel() { return deviceModel; }

    public byte[] getPublicKeyModulus() { return publicKeyModulus; }
}
