// Stand-in: software replacement of the maker's library: EMV sub CA request in the stand-in's own format:
// S/N length (1) + ASCII S/N, model length (1) + ASCII model, modulus length (2, big-endian) + modulus.
package ru.galtatra.common.crypto.emv;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class EmvCsr {

    private final String deviceSN;
    private final String deviceModel;
    private final byte[] publicKeyModulus;

    private EmvCsr(String deviceSN, String deviceModel, byte[] publicKeyModulus) {
        this.deviceSN = deviceSN;
        this.deviceModel = deviceModel;
        this.publicKeyModulus = publicKeyModulus;
    }

    public static EmvCsr getInstance(byte[] data) {
        ByteBuffer b = ByteBuffer.wrap(data);
        byte[] sn = new byte[b.get() & 0xFF];
        byte[] model = new byte[b.get(sn).get() & 0xFF];
        byte[] modulus = new byte[b.get(model).getShort() & 0xFFFF];
        if (b.get(modulus).hasRemaining() || modulus.length == 0) {
            throw new IllegalArgumentException("Неверный формат запроса на сертификат EMV");
        }
        return new EmvCsr(new String(sn, StandardCharsets.US_ASCII), new String(model, StandardCharsets.US_ASCII),
                modulus);
    }

    public String getDeviceSN() { return deviceSN; }

    public String getDeviceModel() { return deviceModel; }

    public byte[] getPublicKeyModulus() { return publicKeyModulus; }
}
