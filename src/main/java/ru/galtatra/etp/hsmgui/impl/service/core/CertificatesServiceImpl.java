package ru.galtatra.etp.hsmgui.impl.service.core;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import ru.galtatra.etp.hsmgui.core.CertParams;
import ru.galtatra.etp.hsmgui.core.entities.core.CertRequest;
import ru.galtatra.etp.hsmgui.core.entities.core.Certificate;
import ru.galtatra.etp.hsmgui.core.entities.core.Crl;
import ru.galtatra.etp.hsmgui.core.repository.core.CertRequestRepository;
import ru.galtatra.etp.hsmgui.core.repository.core.CertificateRepository;
import ru.galtatra.etp.hsmgui.core.service.core.CertificateCreatorService;
import ru.galtatra.etp.hsmgui.core.service.core.CertificateService;
import ru.galtatra.etp.hsmgui.core.service.core.CrlService;
import ru.galtatra.etp.hsmgui.core.service.core.SettingService;

@Service
public class CertificatesServiceImpl implements CertificateService {
  
  private static final Logger LOG = LoggerFactory.getLogger(CertificatesServiceImpl.class);

	private static int logIndent = 28;
	
	private CertificateRepository certificateRepository;
	private CertificateCreatorService certificateCreatorService;
	private SettingService settingService;
	private CertRequestRepository certRequestRepository;
	private CrlService crlService;
	
	@Autowired
	public CertificatesServiceImpl(CertificateRepository certificateRepository, 
	    CertificateCreatorService certificateCreatorService, SettingService settingService,
	    CertRequestRepository certRequestRepository, CrlService crlService) {
		
		this.certificateRepository = certificateRepository;
		this.certificateCreatorService = certificateCreatorService;
		this.settingService = settingService;
		this.certRequestRepository = certRequestRepository;
		this.crlService = crlService;
	}

	/**	Извлекает из БД данные сертификата по идентификатору сертификата
	 * @param id Идентификатор сертификата
	 * @return Сертификат
	 * @throws Exception исключения, связанные с остутствием подключения к БД
	 */
	@Override
	public Certificate getCertificate(Long id) throws Exception {
		
		Optional<Certificate> cert = certificateRepository.findById(id);

	  if (cert.isPresent()) {

		  //Проверяем, не вышел ли срок дейтвия
		  if (new Date().getTime() >= cert.get().getExpiryDate().getTime()) {
		  	// Устанавливаем статус Expired
		  	cert.get().setStatus(Certificate.Status.Expired.toInt());
		  }
	  }

		return cert.orElse(null);
	}

	/**	Извлекает из БД список всех сертификатов верхнего уровня (без родительских сертификатов)
	 * @return Список сертификатов
	 */
	@Override
	public List<Certificate> getWithoutParentCertCertificateList() {
		return certificateRepository.findAllWithoutParentCert();
	}

	/**	Извлекает из БД список всех дочерних сертификатов переданного в метод родительского сертификата.
	 * @param parentCertId Идентификатор родительского сертификата
	 * @return Список дочерних сертификатов
	 */
	@Override
	public List<Certificate> getByParentCertificateList(Long parentCertId) {
		return certificateRepository.findAllByParentCertId(parentCertId);
	}

	/** Извлекает из БД список всех сертификатов Корневого уровня или все Подчиненные сертификаты с именем издателя
	 * @param certLevel уровень сертификата
	 * @return Список сертификатов
	 */
	@Override
	public List<Certificate> getCertificateList(int certLevel) throws Exception {

		List<Certificate> certs = certificateRepository.findAllByLevelOrderByCreationDateDesc(certLevel);

		//Проверяем, не вышел ли срок действия сертификата
		long currentTimestamp = new Date().getTime();
		for (Certificate cert : certs) {
			if (currentTimestamp >= cert.getExpiryDate().getTime()) {
				// Устанавливаем статус Expired
				cert.setStatus(Certificate.Status.Expired.toInt());
			}
			// Level 0 certificates have no issuer, so issuer names are filled in only for lower
			// levels.
			if (certLevel > 0) {
				try {
					Optional<Certificate> issuerCert = certificateRepository.findById(cert.getParentCertId());
          issuerCert.ifPresent(c -> cert.setIssuerName(c.getCn()));

				} catch (Exception e) {
				  LOG.warn("Ошибка получения информации о сертификате издателя", e);
				}
			}
		}

		return certs;
	}

	/** Извлекает из БД список всех сертификатов с переданным в метод родительским сертификатом
	 * или все Подчиненные сертификаты с именем издателя
	 * @param certLevel уровень сертификата
	 * @param parentCertId идентификатор родительского сертификата
	 * @return Список сертификатов
	 */
	@Override
	public List<Certificate> getByParentCertificateList(int certLevel, Long parentCertId) throws Exception {
		
		List<Certificate> certs = certificateRepository.findAllByParentCertificate(certLevel, parentCertId);

		if (certLevel > 0) {

			// Unlike getCertificateList, a failed issuer lookup here propagates to the caller.
			for (Certificate cert : certs) {
				Optional<Certificate> issuerCert = certificateRepository.findById(cert.getParentCertId());
        issuerCert.ifPresent(c -> cert.setIssuerName(c.getCn()));
			}
		}
		return certs;
	}
	
	@Override
	public List<Certificate> getByKeyIdCertificateList(int certLevel, String keyId) {
		return certificateRepository.findAllByKeyId(certLevel, keyId);
	}

	/**	Формирует корневой сертификат согласно переданным параметрам и сохраняет его в БД
	 * @param certParams объект с данными будущего сертификата (информация о владельце, атрибутах и т.д.)
	 * @return созданный корневой сертификат
	 * @throws Exception исключения, связанные с ошибками генерации сертификата или его сохранения в БД
	 */
	@Override
	@Transactional(rollbackFor = {Exception.class})
	public Certificate createRootCertificate(CertParams certParams) throws Exception {
		
		LOG.info("Начата генерация корневого сертификата...");

		Certificate certificate;
		
		try {
      certificate = certificateCreatorService.createRootCertificate(certParams);
      LOG.info(String.format("Сгенерирован корневой сертификат:\n%s", certificate.toLogString(logIndent)));
      
		} catch (Exception e) {
		  LOG.error("Ошибка генерации корневого сертификата!", e);
			throw e;
		}

		// Saving runs inside the same transaction as generation.
		return saveCertificate(certificate);
	}

	/**	Формирует подчиненный сертификат
	 * @param certParams параметры создаваемого сертификата
	 * @param parentCertId идентификатор родительского сертификата
	 * @param csrRequestData Исходный запрос на выпуск сертификата
	 * @return созданный подчиненный сертификат
	 * @throws Exception исключения, связанные с ошибками генерации сертификата или его сохранения в БД
	 */
	@Override
	@Transactional(rollbackFor = {Exception.class})
	public Certificate createSubCertificate(CertParams certParams, Long parentCertId, byte[] csrRequestData) throws Exception {
		
		Optional<Certificate> parentCert = certificateRepository.findById(parentCertId);

		LOG.info("Начата генерация подчиненного сертификата...");
		
		Certificate certificate;
		try {
		  // If no certificate exists with parentCertId, get() throws NoSuchElementException. That
		  // exception is logged as a generation error and rethrown.
		  certificate = certificateCreatorService.createSubCertificate(certParams, parentCert.get(), csrRequestData);
      LOG.info(String.format("Сгенерирован подчиненный сертификат:\n%s", certificate.toLogString(logIndent)));
      LOG.info(String.format("Сертификат издателя:\n%s", parentCert.get().toLogString(logIndent)));
			
		} catch (Exception e) {
		  LOG.error("Ошибка генерации подчиненного сертификата!", e);
			
			throw e;
		}

		return saveCertificate(certificate);
	}

	/** Сохраняет сертификат в БД
	 * @param certificate сертификат для сохранения в БД
	 * @return сохраненный сертификат
	 */
	private Certificate saveCertificate(Certificate certificate) {
		
		try {
			// Callers should use the returned instance rather than the argument.
			certificate = certificateRepository.saveAndFlush(certificate);

			LOG.info("Сертификат успешно сохранен в БД");
		}
		catch (Exception e) {

		  LOG.error("Ошибка сохранения сертификата в БД!", e);
			// The same exception is rethrown after logging, so callers see the repository's own
			// error type.
			throw e;
		}
		
		return certificate;
	}

	/** Формирует запрос на выпуск сертификата и сохраняет его в БД
	 * @param certParams параметры создаваемого сертификата
	 * @return сформированный запрос
	 * @throws Exception исключения, связанные с ошибками генерации запроса или его сохранения в БД
	 */
	@Override
	public CertRequest createCertRequest(CertParams certParams) throws Exception {
		
	   LOG.info("Начата генерация запроса на издание сертификата...");

	  CertRequest certRequest;
	  
		try {
      certRequest = certificateCreatorService.createCertRequest(certParams);
      LOG.info(String.format("Сгенерирован запрос:\n%s", certRequest.toLogString(logIndent)));
			
		} catch (Exception e) {
      LOG.error("Ошибка генерации запроса!", e);
			
			throw e;
		}

		try {
		  certRequest = certRequestRepository.saveAndFlush(certRequest);
      LOG.info("Запрос успешно сохранен в БД");
			
		} catch (Exception e) {
      LOG.error("Ошибка сохранения запроса в БД!", e);
			throw e;
		}
		
		return certRequest;
	}

	/** Проверяет запрос на выпуск сертификата
	 * @param csrRequestData Файл с запросом на выпуск сертификата
	 * @return данные файла в типе CertParams
	 * @throws Exception исключения, связанные с ошибками проверки запроса
	 */
	@Override
	public CertParams validateCertRequest(byte[] csrRequestData) throws Exception {
		
		return certificateCreatorService.validateCertRequest(csrRequestData);
	}
	
	@Override
  @Transactional(rollbackFor = {Exception.class})
	public String importCertificate(byte[] certData, int certLevel) throws Exception {
		
		Certificate subjectCert = certificateCreatorService.createCertificateFromFile(certData);

		LOG.info(String.format("Импортируемый сертификат:\n%s", subjectCert.toLogString(logIndent)));

		String subjectKeyId = subjectCert.getKeyId();
		String issuerKeyId = subjectCert.getIssuerKeyIdentifier();
		
		//Проверяем существует ли сертификат с таким же SubjectKeyIdentifier, что и в импортируемом сертификате
		List<Certificate> existingCertList = getByKeyIdCertificateList(certLevel, subjectKeyId);
		// Duplicates are checked only within the same level, so one key identifier may appear once
		// per level.
		if (existingCertList.size() > 0)
			throw new Exception("Сертификат с 'Subject Key Identifier' = " + subjectKeyId + " уже находится в БД!");

		//Проверяем есть ли запрос для данного сертификата, если сертификат не является корневым (самоподписным)
		List<CertRequest> certRequestList = certRequestRepository.findAllByKeyId(subjectKeyId);
		// Self-signed certificates, where the subject and issuer key identifiers match, need no
		// stored request; every other certificate must have one, or the import stops before
		// anything is saved.
		if (!subjectKeyId.equals(issuerKeyId) && (certRequestList == null || (certRequestList.size() == 0)))
			throw new Exception("Запрос на издание сертификата с 'Subject Key Identifier' = " + subjectKeyId + " не найден в БД!");

		CertRequest certRequest = null;
		String warningMessage = "";

		subjectCert.setLevel(certLevel);
		
		//Ищем в БД сертификат издателя
		if (certLevel > 0) {
			
			// The issuer is looked up one level above the imported certificate. If several match,
			// the first is used.
			List<Certificate> issuerCertList = getByKeyIdCertificateList(certLevel - 1, issuerKeyId);
			if (issuerCertList == null || (issuerCertList.size() == 0))
				throw new Exception("Сертификат ИЗДАТЕЛЯ с 'Subject Key Identifier' = " + issuerKeyId + " не найден в БД!");
			
			Certificate issuerCert = issuerCertList.get(0);

			LOG.info(String.format("Сертификат издателя импортируемого сертификата:\n%s", issuerCert.toLogString(logIndent)));

			//Проверяем подпись сертификата подлинным сертификатом издателя
			LOG.debug("Signature validating...");

			// The signature is checked before the issuer link is set, so a certificate that fails
			// this check is never linked or saved.
			certificateCreatorService.validateCerificate(subjectCert, issuerCert);
			
			LOG.debug("Signature OK");

			subjectCert.setParentCertId(issuerCert.getId());
			
			//Проверяем сертификат на предмет отзыва в актуальном CRL
			LOG.debug("Validating throw CRL...");

			// CRL problems do not stop the import. A revoked certificate is saved with status
			// Revoked, and a stale or missing CRL only produces a warning that is returned to the
			// caller.
			Crl crl = crlService.getLastCrl(issuerCert.getId());
			if (crl != null) {
				if (certificateCreatorService.checkCertInCrl(subjectCert.getCertData(), crl.getCrlData())) {
					subjectCert.setStatus(Certificate.Status.Revoked.toInt());

					warningMessage = "Импортируемый сертификат найден в CRL от " + crl.getThisUpdate().toString() + "!";
					LOG.warn(warningMessage);

				} else if (new Date().getTime() >= crl.getNextUpdate().getTime()) {

					warningMessage = "Импортируемый сертификат не обнаружен в последнем изданном CRL, однако этот CRL не является актуальным, поскольку истек " + crl.getNextUpdate().toString();
					LOG.warn(warningMessage);
				
				} else {

					LOG.info("Сертификат успешно прошел проверку на отсутствие в актуальном CRL.");
				}
			} else {

				warningMessage  = "Невозможно проверить сертификат на предмет отзыва, т.к. отсутствует актуальный CRL от "
					+ "издателя '" + issuerCert.getSubjectName() + "'!";
				
				LOG.warn(warningMessage);
			}
			
			// The private key comes from the first stored request with the same key identifier.
			certRequest = certRequestList.get(0);
			
			subjectCert.setPrivateKey(certRequest.getPrivateKey());
		}
		
		subjectCert.setCreationDate(new Timestamp(new Date().getTime()));

		try {
      LOG.debug("Saving cert to DB...");
		  certificateRepository.saveAndFlush(subjectCert);

		  LOG.info("Сертификат успешно сохранен в БД");
		}
		catch (Exception e) {
			String msg = "Ошибка сохранения сертификата в БД!";
      LOG.error(msg);

			// The original exception is kept as the cause, and the caller sees the fixed message.
			throw new Exception(msg, e);
		}
		
		// Only set for certLevel > 0, so importing a root certificate leaves requests untouched.
		// The request is updated after the certificate is saved because it stores the
		// certificate's id.
		if (certRequest != null) {

			certRequest.setParentCertId(subjectCert.getId());
			certRequest.setStatus(CertRequest.Status.CertificateIssued.toInt());
			
			try {
				LOG.debug("Updating original certification Request in DB...");
        certRequestRepository.saveAndFlush(certRequest);

	      LOG.info("Исходный запрос на издание сертификата успешно обновлен в БД");
			}
			catch (Exception e) {
				String msg = "Ошибка обновления исходного запроса в БД!";
	      LOG.error(msg);
	      // With rollbackFor Exception, this checked exception also rolls back the certificate
	      // saved above.
	      throw new Exception(msg, e);
			}
		}

		return warningMessage;
	}
	
	/** Создает сертификат из переданного файла и сохраняет его в БД
	 * 
	 * @param certData Файл сертификата в виде массива байт
	 * @throws Exception исключения, связанные с ошибками разбора файла или сохранения в БД
	 */
	public void importCertFileSave(byte[] certData) throws Exception {

		// The parsed certificate is saved as is, without the duplicate, request, issuer, signature
		// and CRL checks that importCertificate performs.
		Certificate cert = certificateCreatorService.createCertificateFromFile(certData);

		certificateRepository.saveAndFlush(cert);
	}

}
