// Stand-in: software replacement of the maker's library: HSM symmetric key.
package ru.galtatra.common.crypto.payshield9000;

public class PayShield9000Key {

    public enum KeyType { TAK, NONE }

    public enum KeyLength { DOUBLE }

    public enum ExportFormat { NONE }

    public String KeyUnderLMK;
    public String KCV;
}
