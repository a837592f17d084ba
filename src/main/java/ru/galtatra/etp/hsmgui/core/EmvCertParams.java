/*
 * Fixed pair of device serial number and device model, set once in the constructor and then only
 * read.
 */
package ru.galtatra.etp.hsmgui.core;

public class EmvCertParams {

    private final String deviceSN;
    private final String deviceModel;

    public EmvCertParams(String deviceSN, String deviceModel) {
        this.deviceSN = deviceSN;
        this.deviceModel = deviceModel;
    }

    public String getDeviceSN() { return deviceSN; }
    public String getDeviceModel() { return deviceModel; }
}
