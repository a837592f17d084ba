// Stand-in: software replacement of the maker's library: HSM client factory (gives the software HSM).
package ru.galtatra.common.crypto.payshield9000;

import java.io.IOException;

public class PayShield9000Utils {

    public static IPayShield9000 initHsm(String host, int port, boolean pciCompliance, int lmkId)
            throws IOException, PayShield9000Exception {
        return new SoftwarePayShield9000(host, port, pciCompliance, lmkId);
    }
}
