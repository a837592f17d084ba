// Stand-in: software replacement of the maker's library: HSM error.
package ru.galtatra.common.crypto.payshield9000;

public class PayShield9000Exception extends Exception {

    public PayShield9000Exception(String message) {
        super(message);
    }
}
