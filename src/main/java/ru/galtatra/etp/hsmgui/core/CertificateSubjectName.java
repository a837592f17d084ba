package ru.galtatra.etp.hsmgui.core;

import java.util.LinkedHashMap;
import java.util.stream.Collectors;

/**
 * Subject parts keyed by Bouncy Castle display names (CN, OU, O, L, C, E), in insertion order.
 */
public class CertificateSubjectName extends LinkedHashMap<String, String> {

    private static final long serialVersionUID = 1L;

    @Override
    public String toString() {
        return entrySet().stream()
                .map(e -> e.getKey() + "=" + e.getValue().replaceAll("([\\\\,+=\"<>;])", "\\\\$1"))
                .collect(Collectors.joining(","));
    }
}
