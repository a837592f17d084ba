/*
 * Names the logged actions, each with a Russian label for display; LogTableEntity stores the
 * constant name.
 */
package ru.galtatra.etp.hsmgui.core.log;

public enum LogAction {
    LOGIN("Вход в систему"),
    LOG_KEY_CREATE("Создание ключа подписи логов");

    private final String action;

    LogAction(String action) {
        this.action = action;
    }

    public String getAction() { return action; }
}
