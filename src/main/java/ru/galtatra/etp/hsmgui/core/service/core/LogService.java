/*
 * Audit log contract: recording an action with its user, outcome, date and officers, replacing the
 * log key, verifying a stored record, and finding the key active at a date.
 */
package ru.galtatra.etp.hsmgui.core.service.core;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import ru.galtatra.common.crypto.payshield9000.PayShield9000Exception;
import ru.galtatra.etp.hsmgui.core.entities.core.KeyStorageEntity;
import ru.galtatra.etp.hsmgui.core.entities.core.LogTableEntity;
import ru.galtatra.etp.hsmgui.core.log.LogAction;

public interface LogService {

    Boolean logAction(LogAction action, String login, Boolean success, String message, Date actionDate,
                      List<String> officers);

    String replaceKey(String login) throws PayShield9000Exception, IOException;

    boolean verifyLog(LogTableEntity log) throws Exception;

    KeyStorageEntity getActiveKey(Date dated);
}
