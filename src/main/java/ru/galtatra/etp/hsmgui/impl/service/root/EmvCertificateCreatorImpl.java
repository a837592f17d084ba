/*
 * Builds EMV CA certificates through an EmvCertificateBuilder backed by the injected hsm client
 * and the configured public exponent, then copies the results into the entity it was given. The
 * root path stores the generated private exponent, the certificate data, the public-key modulus
 * and its SHA-1 as key id. The sub path signs a request with the parent's stored private key and
 * modulus, and reads the device data back from the built certificate. Each call mutates and
 * returns the same entity instance.
 */
package ru.galtatra.etp.hsmgui.impl.service.root;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import ru.galtatra.common.crypto.emv.EmvCertificateBuilder;
import ru.galtatra.common.crypto.emv.EmvCertificateWithKey;
import ru.galtatra.common.crypto.emv.EmvUtils;
import ru.galtatra.common.crypto.payshield9000.IPayShield9000;
import ru.galtatra.etp.hsmgui.core.entities.root.EmvCertificateEntity;
import ru.galtatra.etp.hsmgui.core.service.root.EmvCertificateCreator;

@Service
public class EmvCertificateCreatorImpl implements EmvCertificateCreator {

	private String hsmAddress;
	private int hsmPort;

	@Value("${public.exponent}")
	public int publicExponent;

	@Autowired
	private IPayShield9000 hsm;

	@Override
	public EmvCertificateEntity createEmvRootCertificate(EmvCertificateEntity certificate) throws Exception {

		EmvCertificateBuilder builder = new EmvCertificateBuilder(hsm, publicExponent);
		// getId().intValue() fails with a NullPointerException if the entity has no id yet, so the
		// entity must be persisted before this call.
		EmvCertificateWithKey rootCaCert = builder.createRootCertificate(certificate.getId().intValue(),
				certificate.getExpiryDate().getTime(), certificate.getSerialNumber(), certificate.getDeviceSN(),
				certificate.getDeviceModel());

		byte[] certData = rootCaCert.getCertificate().getCertDataWithReminder(false);
		byte[] privateKey = rootCaCert.key.PrivateExponent;
		byte[] publicKeyModulus = EmvUtils.extractPublicKeyModulus(rootCaCert.key.PublicKey);

		certificate.setPrivateKey(privateKey);
		certificate.setCertData(certData);
		certificate.setPublicKeyModulus(publicKeyModulus);
		// The key id is the SHA-1 of the modulus; duplicate-key checks elsewhere look certificates
		// up by this same hash.
		certificate.setKeyId(EmvUtils.hashSHA1(publicKeyModulus));
		return certificate;
	}

	@Override
	public EmvCertificateEntity createEmvSubCertificate(EmvCertificateEntity certificate, byte[] subCaRequestData)
			throws Exception {

		EmvCertificateBuilder builder = new EmvCertificateBuilder(hsm, publicExponent);
		// Uses the parent's id, private key and modulus rather than the new entity's id, so the
		// parent must already hold its key material.
		EmvCertificateWithKey subCaCert = builder.createSubCertificate(certificate.getParentCert().getId().intValue(),
				certificate.getExpiryDate().getTime(), certificate.getSerialNumber(), subCaRequestData,
				certificate.getParentCert().getPrivateKey(), certificate.getParentCert().getPublicKeyModulus());
		// The root path passes false here, while the sub path passes true.
		byte[] certData = subCaCert.getCertificate().getCertDataWithReminder(true);
		// Device serial and model are taken from the certificate built from the request,
		// overwriting any values set on the entity. No private key is stored for a sub
		// certificate.
		certificate.setDeviceSN(subCaCert.getCertificate().getDeviceSN());
		certificate.setDeviceModel(subCaCert.getCertificate().getDeviceModel());
		certificate.setPublicKeyModulus(subCaCert.getCertificate().getPublicKeyModulus());
		certificate.setCertData(certData);
		certificate.setKeyId(EmvUtils.hashSHA1(subCaCert.getCertificate().getPublicKeyModulus()));

		return certificate;
	}

}
