/*
 * Manages certificate revocation lists (CRLs) for a certificate authority whose certificates and
 * CRLs live in repositories. Revocation happens in two steps. First, revokeCertificate stores a
 * pending CrlEntry and sets the certificate to RevocationPending. Later, generateCrl collects the
 * issuer's entries, has CertificateCreatorService build and sign the CRL, saves it, links each
 * entry to it and marks the certificates Revoked. importCrl stores a CRL produced elsewhere and
 * signed by a known issuer, and marks matching child certificates Revoked. The three write methods
 * run in transactions that roll back on any Exception.
 */
package ru.galtatra.etp.hsmgui.impl.service.core;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import ru.galtatra.common.crypto.pkix.CertificateBuilder;
import ru.galtatra.common.crypto.pkix.CrlEntryParams;
import ru.galtatra.common.crypto.pkix.RevocationReason;
import ru.galtatra.etp.hsmgui.core.CrlParams;
import ru.galtatra.etp.hsmgui.core.entities.core.Certificate;
import ru.galtatra.etp.hsmgui.core.entities.core.Crl;
import ru.galtatra.etp.hsmgui.core.entities.core.CrlEntry;
import ru.galtatra.etp.hsmgui.core.repository.core.CertificateRepository;
import ru.galtatra.etp.hsmgui.core.repository.core.CrlEntryRepository;
import ru.galtatra.etp.hsmgui.core.repository.core.CrlRepository;
import ru.galtatra.etp.hsmgui.core.service.core.CertificateCreatorService;
import ru.galtatra.etp.hsmgui.core.service.core.CrlService;
import ru.galtatra.etp.hsmgui.core.service.core.SettingService;

/**
 * The public issuingCrlWindowInMilliSec (10 minutes) is read twice by generateCrl: once to pull a
 * new thisUpdate back before the previous nextUpdate, and once to extend nextUpdate. Changing it
 * changes how much consecutive CRLs overlap.
 */
@Service
public class CrlServiceImpl implements CrlService {
    private static final Logger LOG = LoggerFactory.getLogger(CrlServiceImpl.class);

    // Отступ при формировании Log-сообщений об объектах
    private static int logIndent = 28;

    //Окно времени выпуска (создания) CRL это 10мин
    public long issuingCrlWindowInMilliSec = 600_000;

    private CrlRepository crlRepository;
    private CertificateRepository certificateRepository;
    private CrlEntryRepository crlEntryRepository;
    private CertificateCreatorService certificateCreatorService;
    private SettingService settingService;

    /**
     * All collaborators arrive through this constructor, and no method reassigns them.
     */
    @Autowired
    public CrlServiceImpl(
            CrlRepository crlRepository,
            CertificateRepository certificateRepository,
            CrlEntryRepository crlEntryRepository,
            CertificateCreatorService certificateCreatorService,
            SettingService settingService
    ) {
        this.crlRepository = crlRepository;
        this.certificateRepository = certificateRepository;
        this.crlEntryRepository = crlEntryRepository;
        this.certificateCreatorService = certificateCreatorService;
        this.settingService = settingService;
    }

    /**
     * Loads the CRLs of one level, newest creation date first. It then does one issuer lookup per
     * CRL and copies the issuer's subject name. A CRL whose issuer certificate is not found keeps
     * whatever issuer name it was loaded with.
     */
    public List<Crl> getCrlList(int certLevel) throws Exception {
        List<Crl> crls = crlRepository.findAllByLevelOrderByCreationDateDesc(certLevel);

        // Для каждого загруженнного CRL пытаемся определить владельца
        for(Crl crl : crls) {
            Optional<Certificate> issuerCert = certificateRepository.findById(crl.getIssuerCertId());
            issuerCert.ifPresent(c -> crl.setIssuerName(c.getSubjectName()));
        }

        return crls;
    }

    /**
     * Same enrichment as the level-only variant, but restricted to one issuer. importCrl relies on
     * this list for its duplicate check.
     */
    public List<Crl> getCrlList(int certLevel, long issuerCertId) throws Exception {
        List<Crl> crls = crlRepository.findAllByIssuer(certLevel, issuerCertId);

        // Для каждого загруженнного CRL пытаемся определить владельца
        for(Crl crl : crls) {
            Optional<Certificate> issuerCert = certificateRepository.findById(crl.getIssuerCertId());
            issuerCert.ifPresent(c -> crl.setIssuerName(c.getSubjectName()));
        }

        return crls;
    }

    /**
     * Получает последнию опубликованную версию CRL для заданного издателя.
     *
     * @param issuerCertId ID издателя
     * @return Последняя версия CRL или null
     */
    @Override
    public Crl getLastCrl(long issuerCertId) {
        // "Last" here means the CRL with the latest nextUpdate, not the latest creation date. When
        // the issuer has no CRL the result is null, and generateCrl and revokeCertificate both
        // branch on that.
        return crlRepository.findFirstByIssuerCertIdOrderByNextUpdateDesc(issuerCertId);
    }

    public Crl getCrl(long id) {
        // Returns null rather than throwing when the id is unknown.
        return crlRepository.findById(id).orElse(null);
    }

    /**
     * Формируем список сертификатов, ожидающих включения в CRL
     * @param issuerCertId ID издателя, для сертификатов которого формируется список
     * @return Список сертификатов
     * @throws Exception
     */
    public List<CrlEntry> getPendingRevocationCertList(long issuerCertId) throws Exception {
        // The title is only for display, for example "Ivanov (Acme, IT)". Entries whose
        // certificate is missing get no title here, and null company or department fields are
        // concatenated as the text "null".
        List<CrlEntry> crlEntries = crlEntryRepository.findAllByParentCertificate(issuerCertId);

        // Пытаемся находим информацию о выпущенных сертификатах с целью добавить ее к записям в CRL
        // (просто для наглядности)
        for(CrlEntry e : crlEntries) {
            Optional<Certificate> cert = certificateRepository.findById(e.getCertId());
            cert.ifPresent(c -> e.setTitle(
                    c.getCn() + " (" + c.getCompany() + ", " + c.getDepartment() + ")"
            ));
        }

        return crlEntries;
    }

    /**
     * По заданым издателю (issuerCert) и периоду (period)
     * генерирует очередную (с максимальным номером) версию списка отзыва сертификатов (CRL).
     * В CRL попадают все сертификаты ожидающие включения в CRL (статус 'RevocationPending').
     *
     * @param issuerCertId ID выпускающего сертификата (CA),
     * @param period       Период выпуска CRL в днях
     * @return Сгенерированный CRL
     */
    @Transactional(rollbackFor = Exception.class)
    public Crl generateCrl(Long issuerCertId, Long period) throws Exception {
        // An unknown issuer id aborts before anything is read or written.
        Optional<Certificate> issuerCert = certificateRepository.findById(issuerCertId);
        if (!issuerCert.isPresent()) {
            throw new Exception("Сертификат издателя не найден!");
        }

        LOG.info(String.format("Сертификат издателя:\n%s", issuerCert.get().toLogString(logIndent)));

        // Проверяем, что сертификат не истек
        if (issuerCert.get().getExpiryDate().getTime() <= new Date().getTime()) {
            // Expiry exactly at the current millisecond already counts as expired here, whereas
            // revokeCertificate rejects only strictly earlier expiry.
            throw new Exception("Сертификат издателя истек!");
        }

        CrlParams crlParams = new CrlParams();

        // Данные издателя
        crlParams.setIssuerName(issuerCert.get().getFullSubjectName());

        // Получим последнюю версию CRL (CRL с максимальным номером) по данному издателю
        Crl lastCrl = getLastCrl(issuerCertId);

        // There are three timing cases. If the previous CRL has not started yet, the call fails,
        // so at most one future CRL can exist. If the previous CRL's nextUpdate has passed, the
        // new CRL starts now. Otherwise it starts 10 minutes before that nextUpdate. For example,
        // with a previous nextUpdate of 12:00, thisUpdate is 11:50, which may be in the future and
        // then blocks the next call until it is reached.
        if (lastCrl != null) {
            // Дата публикации (thisUpdate) и дата следующей публикации (nextUpdate)
            if(lastCrl.getThisUpdate().getTime() > (new Date()).getTime()){
                throw(new Exception(
                        "Создание более одного CRL, который еще не начал действовать, недопустимо! " +
                                "Пожалуйста, дождитесь, пока начнет действовать последний изданный CRL."));
            }
            if(lastCrl.getNextUpdate().getTime() < (new Date()).getTime()){
                crlParams.setThisUpdate((new Date()).getTime());
            } else {
                crlParams.setThisUpdate(lastCrl.getNextUpdate().getTime() - issuingCrlWindowInMilliSec);
            }
        } else {
            crlParams.setThisUpdate((new Date()).getTime());
        }

        // For period = 7: nextUpdate = thisUpdate + 600000 + 86400000 × 7 = thisUpdate + 605400000
        // ms, that is 7 days plus 10 minutes. The int product 86400000 fits and is widened to long
        // by the Long period. A null period fails here on unboxing.
        crlParams.setNextUpdate(crlParams.getThisUpdate() + issuingCrlWindowInMilliSec + 1000 * 3600 * 24 * period);

        // Получим список сертификатов пользователей, ожидающих включения в CRL
        List<CrlEntry> pendingRevocationCerts = getPendingRevocationCertList(issuerCertId);

        // Формируем список отзываемых сертификатов для включения в CRL
        int n = pendingRevocationCerts.size();
        // Each pending entry becomes a serial number, a revocation time in milliseconds and a
        // reason decoded from its stored code. An empty list still produces a CRL, which only
        // refreshes its validity dates.
        List<CrlEntryParams> crlEntries = new ArrayList<>(n);
        if (n > 0) {
            LOG.info("В CRL будет занесено " + n + " НОВЫХ сертификатов.");
            for (CrlEntry e : pendingRevocationCerts) {
                crlEntries.add(
                        new CrlEntryParams(
                                e.getSerialNumber(),
                                e.getRevocationDate().getTime(),
                                RevocationReason.fromCode(e.getRevocationReason())
                        ));
            }
        } else {
            LOG.info("НОВЫЕ сертификаты для занесения в CRL отсутствуют.");
        }

        LOG.info("Начата генерация CRL...");
        Crl crl;
        try {
            // The previous CRL, possibly null, is handed over together with the parameters and the
            // issuer. The creation date is set afterwards, overwriting whatever the creator put
            // there.
            crl = certificateCreatorService.createCrl(crlParams, crlEntries, issuerCert.get(), lastCrl);
            crl.setCreationDate(new Timestamp((new Date()).getTime()));
            LOG.info(String.format("Сгенерирован CRL:\n%s", crl.toLogString(logIndent)));
        } catch (Exception e) {
            // The error is rethrown unchanged, so the transaction rolls back and nothing is saved.
            LOG.error("Ошибка генерации CRL!", e);
            throw e;
        }

        // Записываем CRL в базу данных и
        // Обновляем статусы включенных в CRL сертификатов в БД
        try {
            LOG.debug("Save CRL and update revoked certificates' statuses in DB...");
            LOG.debug("Сохранение CRL в БД...");
            // The CRL is flushed first so that its generated id exists before the entries are
            // pointed at it.
            crl = crlRepository.saveAndFlush(crl);
            LOG.debug("Ok.");

            LOG.debug("Обновление статусов оригинальных сертификатов в БД...");
            for (CrlEntry e : pendingRevocationCerts) {
                // Обновим запись в БД
                e.setCrlId(crl.getId());
                // Each pending entry is tied to the new CRL through crlId.
                crlEntryRepository.save(e);

                // Обновим (переведем в статус Revoked) запись существующего сертификата в БД
                Optional<Certificate> c = certificateRepository.findById(e.getCertId());
                // If the revoked certificate is no longer found, the entry is still linked and
                // only the status update is skipped.
                if (c.isPresent()) {
                    c.get().setStatus(Certificate.Status.Revoked.toInt());
                    certificateRepository.save(c.get());
                }
            }
            LOG.info("CRL успешно сохранен в БД");
        } catch (Exception e) {
            LOG.error("Ошибка сохранения CRL в БД!", e);
            // Rethrowing rolls back the saved CRL, the entry links and the status changes
            // together.
            throw e;
        }

        return crl;
    }

    /**
     * Парсит файл CRL, полученный извне, и заносит его в базу данных.
     * Помещает статусы сертификатов в БД в 'Revoked' статус
     * для серийных номеров, содержащихся в crlData
     *
     * @param crlData  CRL
     * @param crlLevel Уровень вышестоящего УЦ
     * @return Сообщение об успехе или ошибка.
     */
    @Transactional(rollbackFor = Exception.class)
    public String importCrl(byte[] crlData, int crlLevel) throws Exception {
        String message;

        // The raw bytes are parsed into a Crl entity. The issuer is then matched by the key
        // identifier taken from the parsed CRL, not by name.
        Crl crl = certificateCreatorService.createCrlFromFile(crlData);

        String issuerKeyId = crl.getIssuerKeyIdentifier();

        // Поиск в БД соответствующего издателя по Subject Key Identifier
        List<Certificate> issuerCertList = certificateRepository.findAllByKeyId(crlLevel, issuerKeyId);
        // A missing issuer aborts the import before anything is stored. When several certificates
        // share the key id, only the first one returned is used.
        if (issuerCertList == null || issuerCertList.size() == 0) {
            throw (new Exception("Издатель CRL с 'Subject Key Identifier' = " + issuerKeyId + " не найден в БД!"));
        }

        // Используется первый найденный издатель из списка
        Certificate issuerCert = issuerCertList.get(0);

        // Импортируется только CRL, подписанный ключом найденного издателя
        try {
            ((X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(crlData)))
                    .verify(CertificateBuilder.parseCertificate(issuerCert.getCertData()).getPublicKey());
        } catch (GeneralSecurityException e) {
            throw (new Exception("Подпись CRL не прошла проверку ключом издателя с 'Subject Key Identifier' = " + issuerKeyId + "!", e));
        }

        // A duplicate is detected only by an equal nextUpdate among this issuer's CRLs. A
        // different CRL with the same nextUpdate is therefore rejected as already imported.
        List<Crl> existingCrlList = getCrlList(crlLevel, issuerCert.getId());
        boolean crlExists = false;
        for (Crl existingCrl : existingCrlList) {
            if (existingCrl.getNextUpdate().equals(crl.getNextUpdate())) {
                crlExists = true;
                break;
            }
        }

        if (crlExists) {
            throw (new Exception("Импортируемый CRL уже существует в БД!"));
        }

        // Установить уровень CRL и CreationDate, заменив возможные неверные значения
        crl.setIssuerCertId(issuerCert.getId());
        crl.setLevel(crlLevel);
        crl.setCreationDate(new Timestamp((new Date()).getTime()));

        LOG.info(String.format("Импортируемый CRL:\n%s", crl.toLogString(logIndent)));

        // Записываем CRL в базу данных
        try {
            // A save failure is wrapped in a new Exception that keeps the cause. Because of
            // rollbackFor, the transaction rolls back.
            crl = crlRepository.saveAndFlush(crl);
            message = "CRL успешно сохранен в БД";
        } catch (Exception e) {
            LOG.error("Ошибка сохранения CRL в БД!", e);
            throw (new Exception("Ошибка сохранения CRL в БД!", e));
        }
        LOG.info(message);

        // Находим все сертификаты, попавшие в данный CRL, и
        // обновлем их статусы в БД на 'Revoked'
        // Get all certificates of child level (level+1)
        List<Certificate> certList = certificateRepository.findAllByParentCertificate(crlLevel + 1, issuerCert.getId());

        // Status update failures do not stop the loop. Each failing serial number adds a line to
        // errorMessage and only the last exception is kept as the cause. After the loop, any
        // failure throws, which also rolls back the CRL saved above.
        Exception ex = null;
        String errorMessage = "";
        for (Certificate cert : certList) {
            // Certificates already marked Revoked are skipped. checkEntry decides by serial number
            // whether the imported CRL lists the certificate.
            if (cert.getStatus() != Certificate.Status.Revoked.toInt()) {
                if (crl.checkEntry(cert.getSerialNumber())) {
                    cert.setStatus(Certificate.Status.Revoked.toInt());
                    try {
                        certificateRepository.save(cert);
                        LOG.info("Статус сертификата с S/N = " + cert.getSerialNumber() + " " +
                                "успешно обновлен в БД на 'Revoked' (Отозван)");
                    } catch (Exception e) {
                        message = "Ошибка обновления статуса сертификата " + cert.getSerialNumber() + " в БД!";
                        LOG.error(message);
                        ex = e;
                        errorMessage = errorMessage + message + "\n";
                    }
                }
            }
        }

        if (ex != null) {
            throw (new Exception(errorMessage, ex));
        }

        // On success this is still the save message set after storing the CRL.
        return message;
    }

    /**
     * Отзывает на основании данных запроса
     *
     * @param certId ID сертификата
     * @param reason Причина
     * @param comment Описание
     * @return сообщение
     */
    @Transactional(rollbackFor = Exception.class)
    public String revokeCertificate(Long certId, RevocationReason reason, String comment) throws Exception {
        String message = "";

        // Нам необходимо найти данный сертификат и его владельца
        Optional<Certificate> cert = certificateRepository.findById(certId);
        // Each rejection below throws before anything is written, so a failed call leaves no
        // pending entry.
        if (!cert.isPresent()) {
            throw (new Exception("Сертификат с ID = " + certId + " не найден в БД!"));
        }

        // Если дата окончания действия сертификата уже наступилa, то отзывать уже не нужно
        if (cert.get().getExpiryDate().getTime() < (new Date()).getTime()) {
            // Expiry exactly now is still accepted here, unlike the issuer check in generateCrl.
            throw (new Exception("Сертификат с ID = " + certId + " не может быть отозван, так как истек " + cert.get().getExpiryDate().toString() + " !"));
        }

        // Проверяем на уровень ЭП
        Integer caLevel = settingService.getCaLevel();
        // Only certificates one level below this CA can be revoked. For example, with a CA level
        // of 1, only level-2 certificates pass.
        if (cert.get().getLevel() != caLevel + 1) {
            throw (new Exception("Данный УЦ уровня " + caLevel + " не авторизован отзывать сертификат уровня " + cert.get().getLevel() + " !"));
        }

        // Можно отзывать только активные сертификаты
        if (cert.get().getStatus() != Certificate.Status.Active.toInt()) {
            // Certificates that are already RevocationPending or Revoked stop here, which prevents
            // a second pending entry for the same certificate.
            throw (new Exception("Сертификат с ID = " + certId + " не может быть отозван, так как имеет статус '" + cert.get().getStatusAsString() + "' !"));
        }

        // Найдем и проверим издателя сертификата - ему принадлежит и подписывать CRL
        Optional<Certificate> issuerCert = certificateRepository.findById(cert.get().getParentCertId());
        // The parent certificate is the one whose latest CRL is checked and which later signs the
        // CRL containing this entry.
        if (!issuerCert.isPresent()) {
            throw (new Exception("Сертификат ИЗДАТЕЛЯ с ID = " + cert.get().getParentCertId() + " не найден в БД!"));
        }

        // Получим последний CRL издателя
        Crl crl = getLastCrl(issuerCert.get().getId());

        // Если CRL последней версии уже содержит запись об отзыве данного сертификата, то отзывать тоже не надо
        if (crl != null) {
            // Only the issuer's latest CRL (by nextUpdate) is inspected, by comparing the
            // certificate's encoded data with the CRL's encoded data.
            if (certificateCreatorService.checkCertInCrl(cert.get().getCertData(), crl.getCrlData())) {
                throw (new Exception("Сертификат с ID = " + certId + " уже входит в CRL с ID = " + crl.getId() + " !"));
            }
        }

        // Помещаем запись об отзыве сертификата в таблицу ожидания (pending) отзыва
        // из нее данные будут извлекаться при выпуске очередного CRL!
        CrlEntry crlEntry = new CrlEntry(
                certId,
                cert.get().getSerialNumber(),
                new Timestamp((new Date()).getTime()),
                reason,
                comment);

        // Обновляем статус сертификата на 'RevocationPending' (ОЖИДАЕТ_ОТЗЫВА)
        cert.get().setStatus(Certificate.Status.RevocationPending.toInt());

        // The entry's revocation time is the moment of this call, and generateCrl later writes
        // that time into the CRL. The pending entry and the status change are saved together, and
        // on failure both roll back with the wrapped exception.
        try {
            crlEntryRepository.save(crlEntry);
            certificateRepository.save(cert.get());
            message = "Сертификат с ID = " + certId + " успешно подготовлен к отзыву.";
        } catch (Exception e) {
            LOG.error("Ошибка обновления записей в БД при попытке отзыва сертификата с ID = " + certId, e);
            throw (
                    new Exception("Ошибка обновления записей в БД при попытке " + "отзыва сертификата с ID = " + certId, e)
            );
        }

        LOG.info(message);

        return message;
    }
}
