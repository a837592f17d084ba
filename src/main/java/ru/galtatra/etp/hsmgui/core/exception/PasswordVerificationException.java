/*
 * Checked exception carrying only a message, so callers must catch or declare it.
 */
package ru.galtatra.etp.hsmgui.core.exception;

public class PasswordVerificationException extends Exception {

    private static final long serialVersionUID = 1L;

    public PasswordVerificationException(String message) {
        super(message);
    }
}
