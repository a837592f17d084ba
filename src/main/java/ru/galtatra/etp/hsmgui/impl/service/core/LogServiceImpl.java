/*
 * Writes audit records that are signed with a MAC computed on a payShield 9000 HSM, and checks
 * those signatures later. logAction builds a readable text of the event, signs it under the newest
 * stored key and saves both. replaceKey generates a new key on the HSM, stores it, and logs its
 * creation signed with that same key. verifyLog recomputes the check using the key the repository
 * returns for the record's date. The key table is the shared state, and a new key must be stored
 * before its creation record can be signed.
 */
package ru.galtatra.etp.hsmgui.impl.service.core;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import ru.galtatra.common.Util;
import ru.galtatra.common.crypto.payshield9000.IPayShield9000;
import ru.galtatra.common.crypto.payshield9000.PayShield9000Exception;
import ru.galtatra.common.crypto.payshield9000.PayShield9000Key;
import ru.galtatra.etp.hsmgui.core.entities.core.KeyStorageEntity;
import ru.galtatra.etp.hsmgui.core.entities.core.LogTableEntity;
import ru.galtatra.etp.hsmgui.core.entities.core.User;
import ru.galtatra.etp.hsmgui.core.log.LogAction;
import ru.galtatra.etp.hsmgui.core.repository.core.KeyStorageEntityRepository;
import ru.galtatra.etp.hsmgui.core.repository.core.LogTableEntityRepository;
import ru.galtatra.etp.hsmgui.core.repository.core.UserRepository;
import ru.galtatra.etp.hsmgui.core.service.core.LogService;

@Service
public class LogServiceImpl implements LogService {

    private static Logger LOG = LoggerFactory.getLogger(LogServiceImpl.class);

    // SimpleDateFormat is not thread-safe, so each thread formats with its own instance.
    private static ThreadLocal<SimpleDateFormat> dateFormat =
            ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

    private LogTableEntityRepository logRepository;

    private UserRepository userRepository;

    private KeyStorageEntityRepository keyRepository;

    /**
     * All MAC work goes through this client; keys are kept in the database in the under-LMK form
     * that GenerateKey returns.
     */
    private IPayShield9000 hsm;

    @Autowired
    public LogServiceImpl(LogTableEntityRepository logRepository,
                          UserRepository userRepository,
                          KeyStorageEntityRepository keyRepository,
                          IPayShield9000 hsm) {
        this.logRepository = logRepository;
        this.userRepository = userRepository;
        this.keyRepository = keyRepository;
        this.hsm = hsm;
    }

    /**
     * REQUIRES_NEW runs the write in its own transaction, so the record commits or fails
     * independently of any caller transaction. The result is FALSE when no login is given, when
     * the login is unknown, or when signing fails; in those cases nothing is saved.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public Boolean logAction(LogAction action,
                             String login,
                             Boolean success,
                             String message,
                             Date actionDate,
                             List<String> officers) {

        if (login == null) {
            LOG.error("Попытка записи логов пользователем без аутентификации!");
            return Boolean.FALSE;
        }

        LogTableEntity logTableEntity = new LogTableEntity();

        User user = userRepository.findByLogin(login);

        // For LOGIN the unknown-user case is expected, such as a failed sign-in, so it returns
        // FALSE without an error entry.
        if (user == null) {
            if (!LogAction.LOGIN.equals(action)) {
                LOG.error("Попытка записи логов пользователем не существующим в системе!");
            }
            return Boolean.FALSE;
        }

        // The signed text falls back to the current time when no date is given, while the dated
        // column below keeps actionDate exactly as passed.
        String formatedActionDate = dateFormat.get().format(actionDate != null ? actionDate : new Date());

        logTableEntity.setUser(user);
        logTableEntity.setAction(action);
        logTableEntity.setSuccess(success);
        logTableEntity.setDated(actionDate);
        logTableEntity.setMessage(message);

        String logMessage = formatMessage(action, success, user, message, formatedActionDate, officers);
        // The exact signed text is stored, so verification rechecks this stored string and later
        // changes to formatMessage affect only new records.
        logTableEntity.setSignMessage(logMessage);

        String signature = null;
        try {
            signature = calcSignature(logMessage, login);
        }
        catch (Exception e) {
            LOG.error("Ошибка подписи логов", e);
            return Boolean.FALSE;
        }
        logTableEntity.setSignature(signature);

        // Flushed immediately so the record is written to the database before this new transaction
        // ends.
        logRepository.saveAndFlush(logTableEntity);

        return Boolean.TRUE;
    }

    /**
     * Builds the text that gets signed, one labelled line per field. Officer logins are looked up
     * so each appears with its user ID. A null message is appended as the word null by
     * StringBuilder.
     */
    private String formatMessage(LogAction action,
                                 Boolean success,
                                 User user,
                                 String message,
                                 String formatedActionDate,
                                 List<String> officers) {
        StringBuilder builder = new StringBuilder();

        builder.append("Операция: ").append(action.getAction()).append("\n");
        builder.append("Пользователь: ").append(user.getLogin())
                .append("(").append(user.getId()).append(")\n");
        builder.append("Время операции: ").append(formatedActionDate).append("\n");
        if (officers != null) {
            builder.append("Офицеры подтвердившие операцию: ");
            // Separators are added before every entry after the first, so officers a and b with
            // IDs 3 and 7 give a(3), b(7).
            IntStream.range(0, officers.size()).forEach(idx -> {
                if (idx > 0) {
                    builder.append(", ");
                }
                User officer = userRepository.findByLogin(officers.get(idx));
                builder.append(officer.getLogin()).append("(").append(officer.getId()).append(")");
            });
            builder.append("\n");
        }
        builder.append("Результат: ").append(success ? "Успех" : "Ошибка").append("\n");
        builder.append(success ? "Информация об операции: " : "Причина ошибки: ").append(message).append("\n");

        return builder.toString();
    }

    /**
     * Signs with the newest stored key and returns the MAC as a hex string. Each catch only logs
     * and rethrows the same exception, so callers see the original type.
     */
    private String calcSignature(String message,
                                 String login) throws Exception {

        try {
            String key = getKey(login);
            // getBytes uses the platform default charset, the same call verifyLog makes, so both
            // sides must run with matching encoding.
            return Util.byteArrayToHexString(
                    hsm.calculateMac(true,
                                     PayShield9000Key.KeyType.TAK,
                                     key,
                                     message.getBytes()));
        }
        catch (PayShield9000Exception e) {
            LOG.error("hsm signature calculation failed with error: ", e);
            throw e;
        }
        catch (IOException e) {
            LOG.error("file cannot be found: ", e);
            throw e;
        }
        catch (Exception e) {
            LOG.error("Signature key cannot be acquired: ", e);
            throw e;
        }
    }

    /**
     * Takes the most recent key by date, following Spring Data's TopBy/OrderByDesc naming. When
     * none exists it issues one for this login.
     */
    private String getKey(String login) throws Exception {

        String desKey = null;
        Optional<KeyStorageEntity> key = keyRepository.findTopByOrderByDatedDesc();
        if (key.isPresent()) {
            desKey = key.get().getDesKey();
        } else {
            // replaceKey signs its own creation record through logAction and lands back here, but
            // by then saveNewKey has stored the key, so this branch is not taken again.
            desKey = replaceKey(login);
        }

        return desKey;
    }

    /**
     * Generates a double-length TAK with no export key or format, stores it with its KCV, logs the
     * event, and returns the key under LMK. Only the HSM and IO exceptions are caught; the login
     * must belong to an existing user, since its ID is stored with the key.
     */
    @Override
    public String replaceKey(String login) throws PayShield9000Exception, IOException {

        Date currDate = new Date();
        try {
            User user = userRepository.findByLogin(login);

            PayShield9000Key payShield9000Key = hsm.GenerateKey(
                    PayShield9000Key.KeyType.TAK,
                    PayShield9000Key.KeyLength.DOUBLE,
                    PayShield9000Key.KeyType.NONE,
                            null,
                            null,
                    PayShield9000Key.KeyType.NONE,
                    null,
                    PayShield9000Key.ExportFormat.NONE);

            // Must come before logAction: signing the creation record reads the key table and
            // needs this key in it.
            saveNewKey(user.getId(), payShield9000Key.KeyUnderLMK, payShield9000Key.KCV, currDate);

            logAction(LogAction.LOG_KEY_CREATE,
                      login,
                      Boolean.TRUE,
                      "Сгенерирован ключ подписи логов с контрольной суммой " + payShield9000Key.KCV,
                      currDate, null);

            // The same value getKey would now read from the table, so the first signature uses
            // this key.
            return payShield9000Key.KeyUnderLMK;

        } catch (PayShield9000Exception e) {
            LOG.error("generate cert error: ", e);
            // With no key stored the failure cannot be signed: signing would call replaceKey again.
            if (keyRepository.findTopByOrderByDatedDesc().isPresent()) {
                logAction(LogAction.LOG_KEY_CREATE, login, Boolean.FALSE, e.getMessage(), currDate, null);
            }
            throw e;
        } catch (IOException e) {
            LOG.error("file error: ", e);
            if (keyRepository.findTopByOrderByDatedDesc().isPresent()) {
                logAction(LogAction.LOG_KEY_CREATE, login, Boolean.FALSE, e.getMessage(), currDate, null);
            }
            throw e;
        }
    }

    /**
     * Persists a generated key with its owner and KCV and flushes so the following signing query
     * can see it. The bare rethrow compiles without a throws clause because the try body throws
     * only unchecked exceptions.
     */
    private void saveNewKey (Long userId, String key, String kcv, Date dated) {
        try {
            KeyStorageEntity keyStorageEntity = new KeyStorageEntity();
            keyStorageEntity.setUserId(userId);
            keyStorageEntity.setDesKey(key);
            keyStorageEntity.setKcv(kcv);
            // Stamped with the date of its LOG_KEY_CREATE record, so verifyLog finds this key for it.
            keyStorageEntity.setDated(new Timestamp(dated.getTime()));
            keyRepository.saveAndFlush(keyStorageEntity);
        }
        catch (Exception e) {
            LOG.error("Ошибка сохранения нового ключа логирования", e);
            throw e;
        }
    }

    /**
     * Returns false for a null record or a MAC mismatch. HSM or lookup exceptions propagate to the
     * caller; the export loop catches them per record.
     */
    @Override
    public boolean verifyLog(LogTableEntity log) throws Exception {
        if (log == null) {
            return false;
        }

        String message = log.getSignMessage();
        String signature = log.getSignature();
        // The key is chosen by the record's own date, not the newest one, so records signed before
        // a key change still check against their original key.
        KeyStorageEntity key = getActiveKey(log.getDated());

        // The stored hex signature is turned back into bytes and the HSM recomputes the MAC over
        // the stored text to compare.
        if (!hsm.VerifyMac(true,
                           PayShield9000Key.KeyType.TAK,
                           key.getDesKey(),
                           message.getBytes(),
                           Util.hexStringToByteArray(signature))) {
            LOG.error("Ошибка проверки подписи записи с ID {}", log.getId());
            return false;
        }

        return true;
    }

    /**
     * Returns whatever key the repository's date query finds, or null when there is none; init
     * relies on that null to decide whether to issue the first key.
     */
    @Override
    public KeyStorageEntity getActiveKey(Date dated) {

        Optional<KeyStorageEntity> key = keyRepository.findKeyByDate(dated);
        return key.orElse(null);
    }
}
