/*
 * Log export contract: a no-argument init and an export that may throw.
 */
package ru.galtatra.etp.hsmgui.core.service.core;

public interface ExportLogService {

    void init();

    void exportLog() throws Exception;
}
