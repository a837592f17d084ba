/*
 * Serves EMV CA certificates stored through EmvRepository: it lists them by type, fetches them,
 * exports them as raw or Base64 bytes, and issues root and subordinate certificates. Issuing first
 * saves and flushes a partly filled entity, then lets EmvCertificateCreator add the key and
 * certificate data, then saves it again. All of this runs in one transaction that rolls back on
 * any Exception. Requests are parsed as EmvCsr. A request is refused if the SHA-1 of its
 * public-key modulus matches a stored key id, both before subordinate issuance and in
 * validateRequest.
 */
package ru.galtatra.etp.hsmgui.impl.service.root;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.zip.Adler32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import ru.galtatra.common.crypto.emv.EmvCsr;
import ru.galtatra.common.crypto.emv.EmvUtils;
import ru.galtatra.etp.hsmgui.core.EmvCertParams;
import ru.galtatra.etp.hsmgui.core.entities.root.EmvCertificateEntity;
import ru.galtatra.etp.hsmgui.core.repository.root.EmvRepository;
import ru.galtatra.etp.hsmgui.core.service.core.SettingService;
import ru.galtatra.etp.hsmgui.core.service.root.EmvCertificateCreator;
import ru.galtatra.etp.hsmgui.core.service.root.EmvService;

@Service
public class EmvServiceImpl implements EmvService {
	private static final Logger LOG = LoggerFactory.getLogger(EmvServiceImpl.class);

	/**
	 * Expiration strings are parsed as day.month.year, for example "31.12.2030", giving midnight
	 * of that day in the JVM's default time zone.
	 */
	private static final String DATE_FORMAT = "dd.MM.yyyy";
    /**
     * Every root certificate gets serial number 1, device serial "1" and model "ROOTCA".
     */
    private static final String caSerialNumber = "1";
    private static final String caModel = "ROOTCA";

	private EmvRepository emvRepository;
	private SettingService settingService;
	private EmvCertificateCreator emvCertificateCreator;

	@Autowired
	public EmvServiceImpl(EmvRepository emvRepository, SettingService settingService,
			EmvCertificateCreator emvCertificateCreator) {
		this.emvRepository = emvRepository;
		this.settingService = settingService;
		this.emvCertificateCreator = emvCertificateCreator;
	}

	@Override
	public List<EmvCertificateEntity> getCertificateList(int certType) throws Exception {
		EmvCertificateEntity.CertificateType type = EmvCertificateEntity.CertificateType.fromCode(certType);
		List<EmvCertificateEntity> result = emvRepository.findEmvCertificateEntityByType(type);
		long currentTimestamp = new Date().getTime();
		for (EmvCertificateEntity cert : result) {
			// With >=, an expiry equal to the current millisecond already counts as expired. The
			// status is changed only on the returned objects; this method makes no save call.
			if (currentTimestamp >= cert.getExpiryDate().getTime()) {
				cert.setStatus(EmvCertificateEntity.Status.Expired.toInt());
			}
			if (type.equals(EmvCertificateEntity.CertificateType.CAD)) {
				// Relies on every CAD entry having a parent, otherwise getName() throws a
				// NullPointerException.
				cert.setIssuerName(cert.getParentCert().getName());
			}
		}
		return result;
	}

	@Override
	public EmvCertificateEntity getCertificate(Long id) {
		Optional<EmvCertificateEntity> cert = emvRepository.findById(id);
		// An absent id gives null here, while the export methods below throw an Exception instead.
		return cert.isPresent() ? cert.get() : null;
	}

	@Override
	public byte[] getCertificateEncoded(Long id, boolean base64, String login) throws Exception {
		Optional<EmvCertificateEntity> cert = emvRepository.findById(id);
		if (!cert.isPresent())
			throw new Exception("EMV certificate " + id + " not found");
		LOG.info(String.format("Пользователь '%s' запросил просмотр сертификата c S/N = %s, (ID=%d)", login
				, cert.get().getSerialNumber(), cert.get().getId()));
		// With base64 set, the bytes returned are the ASCII Base64 text of the certificate data.
		return base64 ? Base64.encode(cert.get().getCertData()) : cert.get().getCertData();
	}

	@Override
	public EmvCertificateEntity writeCertificateChain(OutputStream out, Long id, boolean base64, String login) throws Exception {
		Optional<EmvCertificateEntity> optionalCert = emvRepository.findById(id);
		if (!optionalCert.isPresent())
			throw new Exception("EMV certificate " + id + " not found");
		EmvCertificateEntity cert = optionalCert.get();
		LOG.info(String.format("Пользователь '%s' экспортировал цепочку сертификатов, начиная с S/N = %s, (ID=%d)", login
				, cert.getSerialNumber(), cert.getId()));

		// The compressed bytes pass through an Adler32-checked stream and a buffer before reaching
		// the caller's stream.
		CheckedOutputStream checksum = new CheckedOutputStream(out, new Adler32());
		// Closing the ZipOutputStream at the end of the try block finishes the archive and also
		// closes the caller's stream.
		try (ZipOutputStream stream = new ZipOutputStream(new BufferedOutputStream(checksum))) {
			// If the parent has the same name, the second putNextEntry throws a ZipException for a
			// duplicate entry name.
			ZipEntry entry = new ZipEntry(cert.getName() + ".emv");
			stream.putNextEntry(entry);
			byte[] certData = base64 ? Base64.encode(cert.getCertData()) : cert.getCertData();
			stream.write(certData, 0, certData.length);

			// Only one level is written: the certificate and its direct parent. A root certificate
			// yields a one-entry archive.
			if (cert.getParentCert() != null) {
				EmvCertificateEntity parent = cert.getParentCert();
				entry = new ZipEntry(parent.getName() + ".emv");
				stream.putNextEntry(entry);
				certData = base64 ? Base64.encode(parent.getCertData()) : parent.getCertData();
				stream.write(certData, 0, certData.length);
			}
		}
		return cert;
	}

	@Override
    @Transactional(rollbackFor = Exception.class)
	public EmvCertificateEntity generateRootCertificate(String name, String expirationDate) throws Exception {
		long dateTo = new SimpleDateFormat(DATE_FORMAT).parse(expirationDate).getTime();

		EmvCertificateEntity certificate = new EmvCertificateEntity();
		certificate.setName(name);
		certificate.setSerialNumber(Integer.valueOf(caSerialNumber));
		certificate.setType(EmvCertificateEntity.CertificateType.ROOT);
		certificate.setDeviceSN(caSerialNumber);
		certificate.setDeviceModel(caModel);
		certificate.setExpiryDate(new Timestamp(dateTo));
		// The flush assigns the database id that createEmvRootCertificate passes to the builder as
		// the certificate identifier.
		certificate = emvRepository.saveAndFlush(certificate);

		// Creating root ca certificate
		certificate = emvCertificateCreator.createEmvRootCertificate(certificate);
		// The second save stores the key material, certificate data and key id added by the
		// creator.
		certificate = emvRepository.save(certificate);

		LOG.info(String.format("Сгенерирован корневой сертификат:\n%s", certificate.toString()));
		return certificate;
	}

	@Override
    @Transactional(rollbackFor = Exception.class)
	public EmvCertificateEntity generateSubCertificate(String name, String expirationDate, Long parentCertId, byte[] csr) throws Exception {
		// Rejects a reused public key before anything is written.
		checkPublicKey(csr);

		long dateTo = new SimpleDateFormat(DATE_FORMAT).parse(expirationDate).getTime();

		// Creating sub ca certificate
		EmvCertificateEntity certificate = new EmvCertificateEntity();
		certificate.setName(name);
		Optional<EmvCertificateEntity> parentCert = emvRepository.findById(parentCertId);
		if (!parentCert.isPresent()) {
			throw new Exception("Parent EMV certificate not found");
		}
		certificate.setParentCert(parentCert.get());
		// The serial number is derived from the parent within this same transaction.
		Integer sn = emvRepository.getNewSerialNumber(parentCert.get());
		certificate.setSerialNumber(sn);
		certificate.setType(EmvCertificateEntity.CertificateType.CAD);
		certificate.setExpiryDate(new Timestamp(dateTo));
		// Inserting before the creator runs means that an HSM or parsing failure rolls this row
		// back together with the rest of the transaction.
		certificate = emvRepository.saveAndFlush(certificate);

		certificate = emvCertificateCreator.createEmvSubCertificate(certificate, csr);
		certificate = emvRepository.save(certificate);
		LOG.info(String.format("Сгенерирован подчиненный сертификат:\n%s", certificate.toString()));
		return certificate;
	}

	@Override
	public EmvCertParams validateRequest(byte[] csrData) throws Exception {
		EmvCertParams params;
		try {
			// Parse errors and the duplicate-key exception are both caught, logged and turned into
			// a null result, so callers must treat null as an invalid request.
			EmvCsr csr = EmvCsr.getInstance(csrData);
			checkPublicKey(csr);

			params = new EmvCertParams(csr.getDeviceSN(), csr.getDeviceModel());
		} catch (Exception e) {
			LOG.error("Emv csr validation failed", e);
			return null;
		}
		return params;
	}

	/**
	 * Parses raw request bytes so that generateSubCertificate can reuse the key-id check.
	 */
	private void checkPublicKey(byte[] csrData) throws Exception {
		EmvCsr csr = EmvCsr.getInstance(csrData);
		checkPublicKey(csr);		
	}
	
	/**
	 * проверка на присутствие в БД сертификата с уже выпущенным открытым ключом 
	 * @param csr
	 * @throws Exception
	 */
	private void checkPublicKey(EmvCsr csr) throws Exception {
		// The key id is compared the same way EmvCertificateCreatorImpl computes it, the SHA-1 of
		// the modulus, so a match means that modulus was already issued.
		EmvCertificateEntity existingCertificate = emvRepository.findEmvCertificateEntityByKeyId(EmvUtils.hashSHA1(csr.getPublicKeyModulus()));
		if(existingCertificate != null) {
			LOG.error("Сертификат с таким откртым ключем уже выпущен. Сертификат: " + existingCertificate.toString());
			throw new Exception("Сертификат с таким откртым ключем уже выпущен. Сертификат: " + existingCertificate.getName());
		}
	}
}
