package ru.galtatra.etp.hsmgui.core.security.utils;

/**
 * A password is complex enough when it has at least 8 characters, a letter and a digit.
 */
public class PasswordValidator {

    private String errorMsg;

    public boolean validate(String password) {
        if (password == null || password.length() < 8) {
            errorMsg = "Пароль должен содержать не менее 8 символов";
        } else if (password.chars().noneMatch(Character::isLetter)) {
            errorMsg = "Пароль должен содержать хотя бы одну букву";
        } else if (password.chars().noneMatch(Character::isDigit)) {
            errorMsg = "Пароль должен содержать хотя бы одну цифру";
        } else {
            return true;
        }
        return false;
    }

    public String getErrorMsg() { return errorMsg; }
}
