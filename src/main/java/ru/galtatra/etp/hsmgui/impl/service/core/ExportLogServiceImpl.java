/*
 * Exports the audit log to text files and makes sure log signing has a key to work with. At
 * startup, init creates the export directory and asks LogService to issue a signing key if none is
 * active for the current moment. Every hour, exportLog loads the records not yet exported, checks
 * each one's signature through LogService, and appends its signed text and signature to the day's
 * file. It then flags each record as exported. The run is one transaction, so a thrown exception
 * undoes the flags set during that run.
 */
package ru.galtatra.etp.hsmgui.impl.service.core;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import ru.galtatra.etp.hsmgui.core.entities.core.LogTableEntity;
import ru.galtatra.etp.hsmgui.core.repository.core.LogTableEntityRepository;
import ru.galtatra.etp.hsmgui.core.service.core.ExportLogService;
import ru.galtatra.etp.hsmgui.core.service.core.LogService;

@Service
public class ExportLogServiceImpl implements ExportLogService {

    private static final Logger LOG = LoggerFactory.getLogger(ExportLogServiceImpl.class);

    /**
     * Names the output file, so each calendar day gets its own file; runs on the same day append
     * to it.
     */
    private DateFormat fnameFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * The first placeholder takes the record's signed message and the second its signature, so
     * each record spans two labelled blocks.
     */
    private String outputFormat = "--- Сообщение ---\n%s\n--- Подпись ---\n%s\n";

    private LogTableEntityRepository logRepository;

    private LogService logService;

    /**
     * Spring injects this before init runs; it is both the directory init creates and the folder
     * each export file is written into.
     */
    @Value("${export.log.path}")
    public String EXPORT_LOG_PATH;

    @Autowired
    public ExportLogServiceImpl(LogTableEntityRepository logRepository,
                                LogService logService) {

        this.logRepository = logRepository;
        this.logService = logService;
    }

    /**
     * Runs once after injection, so the path field is already set when mkdirs is called.
     */
    @PostConstruct
    public void init() {

        File dir = new File(EXPORT_LOG_PATH);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        if (logService.getActiveKey(new Date()) == null) {
            try {
                LOG.info("Выпуск первого ключа логирования");
                // Any failure, such as an HSM error, is only logged as a warning so startup
                // continues; getKey in LogServiceImpl issues a key on the first signed record if
                // none exists.
                logService.replaceKey("admin");
            }
            catch (Exception e) {
                LOG.warn("Ошибка инициализации первого ключа", e);
            }
        }
    }

    /**
     * The six-field Spring cron fires at second 0, minute 0 of every hour; rollbackFor widens
     * rollback to the checked IOException thrown below.
     */
    @Scheduled(cron = "0 0 */1 * * *")
    @Transactional(rollbackFor = Exception.class)
    public void exportLog() throws Exception {

        LOG.info("Старт экспорта логов");

        // Records are fetched before the file is opened, so if opening fails nothing gets flagged
        // in this run.
        List<LogTableEntity> logs = logRepository.findNotExportedLogs();
        try (FileWriter fw = new FileWriter(EXPORT_LOG_PATH +
                                                    File.separator +
                                                    fnameFormat.format(new Date()) +
                                                    ".log",
                                            true);
             BufferedWriter bw = new BufferedWriter(fw);
             PrintWriter out = new PrintWriter(bw)) {
            logs.forEach(l -> {
                try {
                    // A record that fails verification is still exported, but a warning line with
                    // its ID is written before it.
                    if (!logService.verifyLog(l)) {
                        out.println("Следующая запись с ID " + l.getId() + " не прошла проверку подписи:");
                    }
                    out.println(String.format(outputFormat, l.getSignMessage(), l.getSignature()));
                    l.setExported(true);
                    logRepository.save(l);
                }
                catch (Exception ex) {
                    LOG.error("Ошибка при выгрузке логов с ID " + l.getId(), ex);
                    out.println("Ошибка при выгрузке логов с ID " + l.getId());
                }
            });
            // PrintWriter keeps write errors to itself; checkError flushes and reports them, so a
            // failed write rolls back the exported flags.
            if (out.checkError()) {
                throw new IOException("Ошибка записи в файл " + EXPORT_LOG_PATH);
            }
        }
        catch (IOException e) {
            // Rethrown so the transaction rolls back and the scheduler sees the failed run.
            LOG.error("Ошибка экспорта данных в файл", e);
            throw e;
        }

        LOG.info("Экспорт логов завершен");
    }
}
