/*
 * Integration tests of the certificate service in a Spring Boot context: they issue roots,
 * requests and subordinate certificates, then parse the results with Bouncy Castle and JCA to
 * check subjects, validity, extensions, stored key ids, and that each stored private key matches
 * its public key. Static helpers build parameters and, for import cases, sign certificates outside
 * the service with freshly generated RSA keys. The CRL tests reuse root, issue and keyId from
 * here. Other cases check that imports are refused for duplicates, a missing request or issuer, or
 * a wrong signature.
 */
package ru.galtatra.etp.hsmgui.impl.service.core;

import static org.assertj.core.api.Assertions.*;

import java.math.BigInteger;
import java.security.*;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.*;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.*;
import org.bouncycastle.cert.*;
import org.bouncycastle.cert.jcajce.*;
import org.bouncycastle.operator.jcajce.*;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import ru.galtatra.etp.hsmgui.core.*;
import ru.galtatra.etp.hsmgui.core.entities.core.CertRequest;
import ru.galtatra.etp.hsmgui.core.entities.core.Certificate;
import ru.galtatra.etp.hsmgui.core.repository.core.CertRequestRepository;
import ru.galtatra.etp.hsmgui.core.service.core.*;

@SpringBootTest
class CertificateServiceTests {

	/**
	 * NOW is cut to whole seconds because X.509 times hold seconds, so the exact-millisecond
	 * checks on notBefore and notAfter can pass; e.g. a clock of 12345678 ms becomes 12345000.
	 */
	static final long DAY = 86400000L, NOW = System.currentTimeMillis() / 1000 * 1000;
	static final String DP = "http://crl.t2/a.crl";
	/**
	 * Key usage bits for a CA: certificate signing plus CRL signing.
	 */
	static final int CA = KeyUsage.keyCertSign | KeyUsage.cRLSign;

	@Autowired CertificateService certs;
	@Autowired CertificateCreatorService creator;
	@Autowired CertRequestRepository reqs;

	/**
	 * Parameters with CN and O=Test, validity in milliseconds, the shared distribution point and
	 * the CA flag; a request ignores the dates, so tests pass 0 there.
	 */
	static CertParams p(String cn, long from, long to, int usage) {
		var n = new CertificateSubjectName();
		n.put("CN", cn);
		n.put("O", "Test");
		var p = new CertParams(n);
		p.setDateFrom(from);
		p.setDateTo(to);
		p.addCrlDistributionPoint(DP);
		p.setIsCa(true);
		p.setKeyUsage(usage);
		return p;
	}

	/**
	 * DER bytes to a JCA certificate, so verify, getKeyUsage and the validity getters can be used.
	 */
	static X509Certificate x509(byte[] d) throws Exception { return new JcaX509CertificateConverter().getCertificate(new X509CertificateHolder(d)); }
	/**
	 * Upper-case hex, the form the stored serial numbers and key ids are compared against.
	 */
	static String hex(byte[] b) { return Hex.toHexString(b).toUpperCase(); }
	/**
	 * Key identifier read from a certificate's or request's extensions.
	 */
	static String ski(Extensions e) { return hex(SubjectKeyIdentifier.fromExtensions(e).getKeyIdentifier()); }
	/**
	 * Key identifier JCA derives from a public key, used to find certificates made outside the
	 * service by key id.
	 */
	static String keyId(PublicKey k) throws Exception { return hex(new JcaX509ExtensionUtils().createSubjectKeyIdentifier(k).getKeyIdentifier()); }

	/**
	 * RSA modulus of a key given either as PKCS#8 bytes, as stored private keys are, or as a key
	 * object, so a private and a public key can be matched; a non-RSA key throws
	 * ClassCastException.
	 */
	static BigInteger mod(Object k) throws Exception {
		return ((RSAKey) (k instanceof byte[] ? KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec((byte[]) k)) : k)).getModulus();
	}
	static X500Name n(String cn) { return new X500Name("CN=" + cn); }
	/**
	 * RSA pair of the provider's default size.
	 */
	static KeyPair kp() throws Exception { return KeyPairGenerator.getInstance("RSA").generateKeyPair(); }
	/**
	 * Parses a stored request's DER bytes as PKCS#10.
	 */
	static JcaPKCS10CertificationRequest csr(CertRequest r) throws Exception { return new JcaPKCS10CertificationRequest(r.getRequestData()); }

	/**
	 * Certificate named as issued by in, signed with the private key of by, with a nanoTime serial
	 * and validity one day either side of NOW. i only feeds the authority key identifier, so
	 * passing different i and by gives a certificate whose identifier names one key while its
	 * signature comes from another.
	 */
	static byte[] sign(X500Name in, KeyPair i, KeyPair by, X500Name sn, PublicKey k, boolean ext) throws Exception {
		var u = new JcaX509ExtensionUtils();
		var b = new X509v3CertificateBuilder(in, BigInteger.valueOf(System.nanoTime()),
				new Date(NOW - DAY), new Date(NOW + DAY), sn, SubjectPublicKeyInfo.getInstance(k.getEncoded()));
		// ext false leaves out both key identifier extensions, for certificates that must be
		// handled without them.
		if (ext) {
			b.addExtension(Extension.subjectKeyIdentifier, false, u.createSubjectKeyIdentifier(k))
					.addExtension(Extension.authorityKeyIdentifier, false, u.createAuthorityKeyIdentifier(i.getPublic()));
		}
		return b.build(new JcaContentSignerBuilder("SHA256withRSA").build(by.getPrivate())).getEncoded();
	}

	/**
	 * Self-signed: same name and key for issuer and subject.
	 */
	static byte[] root(KeyPair k, X500Name n) throws Exception { return sign(n, k, k, n, k.getPublic(), true); }
	/**
	 * Certifies the subject and public key taken from a stored request.
	 */
	static byte[] issue(X500Name in, KeyPair i, KeyPair by, CertRequest q) throws Exception { return sign(in, i, by, csr(q).getSubject(), csr(q).getPublicKey(), true); }

	@Test
	void createRootCertificate() throws Exception {
		// Validity from a day before to nine days after NOW; parsed times must match these to the
		// millisecond.
		var c = certs.createRootCertificate(p("Root t2", NOW - DAY, NOW + 9 * DAY, 0));
		var x = x509(c.getCertData());
		// Throws unless the certificate is signed by its own key.
		x.verify(x.getPublicKey());
		var h = new X509CertificateHolder(c.getCertData());
		// The subject is built from CN and O of the parameters and must equal the issuer.
		assertThat(h.getSubject()).isEqualTo(n("Root t2,O=Test")).isEqualTo(h.getIssuer());
		assertThat(List.of(x.getNotBefore().getTime(), x.getNotAfter().getTime())).containsExactly(NOW - DAY, NOW + 9 * DAY);
		assertThat(CRLDistPoint.fromExtensions(h.getExtensions()).toString()).contains(DP);
		var s = certs.getCertificate(c.getId());
		// Level 0 for a root; the stored serial is hex of the serial's two's-complement bytes,
		// e.g. serial 255 gives bytes 00 FF and so "00FF".
		assertThat(List.of(s.getLevel(), s.getSerialNumber(), s.getKeyId()))
				.containsExactly(0, hex(x.getSerialNumber().toByteArray()), ski(h.getExtensions()));
		// The stored private key must belong to the certificate: same modulus.
		assertThat(mod(s.getPrivateKey())).isEqualTo(mod(x.getPublicKey()));
	}

	@Test
	void createCertRequest() throws Exception {
		var r = certs.createCertRequest(p("Req t2", 0, 0, KeyUsage.keyCertSign));
		var q = csr(r);
		assertThat(q.isSignatureValid(new JcaContentVerifierProviderBuilder().build(q.getPublicKey()))).isTrue();
		var e = q.getRequestedExtensions();
		// containsOnly(true) passes only if both the CA flag and keyCertSign are set.
		assertThat(List.of(BasicConstraints.fromExtensions(e).isCA(), KeyUsage.fromExtensions(e).hasUsages(KeyUsage.keyCertSign))).containsOnly(true);
		assertThat(CRLDistPoint.fromExtensions(e).toString()).contains(DP);
		var s = reqs.findById(r.getId()).get();
		assertThat(s.getKeyId()).isEqualTo(ski(e));
		assertThat(mod(s.getPrivateKey())).isEqualTo(mod(q.getPublicKey()));
		var ec = p("Ec t2", 0, 0, 0);
		ec.setKeyAlgorithm("EC");
		// An EC key algorithm must be refused with a message containing "not supported".
		assertThatThrownBy(() -> certs.createCertRequest(ec)).hasMessageContaining("not supported");
	}

	@Test
	void validateCertRequestOrNullOnBadSignature() throws Exception {
		// Digital signature plus the CA usages, so validation must read back the exact bit set,
		// not just CA bits.
		int ku = KeyUsage.digitalSignature | CA;
		var d = certs.createCertRequest(p("Val t2", 0, 0, ku)).getRequestData();
		var v = certs.validateCertRequest(d);
		// With no key length set, the request reads back as RSA 2048, along with its usage bits,
		// CA flag and distribution point.
		assertThat(List.of(v.certSubjectName().toString(), v.getKeyAlgorithm(), v.getKeyLength(), v.getKeyUsage(), v.getIsCa(), v.getCrlDistributionPoints()))
				.containsExactly("CN=Val t2,O=Test", "RSA", 2048, ku, true, List.of(DP));
		// The last DER byte lies in the signature, so flipping one bit there must make validation
		// return null rather than throw.
		d[d.length - 1] ^= 1;
		assertThat(certs.validateCertRequest(d)).isNull();
	}

	@Test
	void createSubCertificateFromRequest() throws Exception {
		var root = certs.createRootCertificate(p("Root t2 sub", NOW - DAY, NOW + 9 * DAY, 0));
		var r = certs.createCertRequest(p("Sub t2", 0, 0, CA));
		// The subject here is ignored in favour of the request's subject, while validity comes
		// from these parameters.
		var c = certs.createSubCertificate(p("Ignored", NOW, NOW + 5 * DAY, 0), root.getId(), r.getRequestData());
		var x = x509(c.getCertData());
		x.verify(x509(root.getCertData()).getPublicKey());
		var h = new X509CertificateHolder(c.getCertData());
		assertThat(List.of(h.getSubject(), h.getSubjectPublicKeyInfo())).containsExactly(csr(r).getSubject(), csr(r).getSubjectPublicKeyInfo());
		assertThat(List.of(x.getNotBefore().getTime(), x.getNotAfter().getTime())).containsExactly(NOW, NOW + 5 * DAY);
		// Indexes 5 and 6 of the JCA key usage array are keyCertSign and cRLSign; they come from
		// the request, since these parameters pass 0.
		assertThat(x.getKeyUsage()).startsWith(false, false, false, false, false, true, true);
		assertThat(CRLDistPoint.fromExtensions(h.getExtensions()).toString()).contains(DP);
		var s = certs.getCertificate(c.getId());
		// A subordinate is stored at level 1 under the root's id with the request's key id.
		assertThat(Arrays.asList(s.getLevel(), s.getParentCertId(), s.getKeyId())).containsExactly(1, root.getId(), r.getKeyId());
	}

	@Test
	void importCertificateIssuedElsewhereForStoredRequest() throws Exception {
		var k = kp();
		var rn = n("Out t2,O=Other");
		// A self-signed root made outside the service with its own key.
		var rx = root(k, rn);
		// Importing it at level 0 returns an empty message.
		assertThat(certs.importCertificate(rx, 0)).isEmpty();
		// Finds the imported root by the key id derived from its public key.
		var r = certs.getByKeyIdCertificateList(0, keyId(k.getPublic())).get(0);
		var q = certs.createCertRequest(p("Imported t2", 0, 0, CA));
		var sx = issue(rn, k, k, q);
		// A subordinate signed by the outside root for a stored request is imported, but the reply
		// starts with a warning text.
		assertThat(certs.importCertificate(sx, 1)).startsWith("Невозможно проверить");
		var c = certs.getByKeyIdCertificateList(1, q.getKeyId()).get(0);
		// The imported certificate links to the outside root, gets status 0 and takes the private
		// key kept with the matching request.
		assertThat(Arrays.asList(c.getParentCertId(), c.getStatus(), c.getPrivateKey())).containsExactly(r.getId(), 0, q.getPrivateKey());
		var s = reqs.findById(q.getId()).get();
		// The request is marked CertificateIssued and its parentCertId is set to the new
		// certificate's id.
		assertThat(Arrays.asList(s.getStatus(), s.getParentCertId())).containsExactly(CertRequest.Status.CertificateIssued.toInt(), c.getId());
	}

	@Test
	void importCertificateRefusals() throws Exception {
		// k signs the accepted root; o is an unrelated key used for the refused cases.
		KeyPair k = kp(), o = kp();
		X500Name rn = n("Out t2 refused"), on = n("None t2");
		var rx = root(k, rn);
		certs.importCertificate(rx, 0);
		// A second import of the same certificate is refused.
		assertThatThrownBy(() -> certs.importCertificate(rx, 0)).hasMessageContaining("уже находится");
		var noReq = sign(rn, k, k, on, o.getPublic(), true);
		// A certificate whose key matches no stored request is refused.
		assertThatThrownBy(() -> certs.importCertificate(noReq, 1)).hasMessageStartingWith("Запрос");
		var q = certs.createCertRequest(p("Refused t2", 0, 0, 0));
		// noIssuer names an issuer that is not stored; forged names the stored root and carries
		// its key identifier but is signed with o, so only a signature check can catch it.
		byte[] noIssuer = issue(on, o, o, q), forged = issue(rn, k, o, q);
		assertThatThrownBy(() -> certs.importCertificate(noIssuer, 1)).hasMessageContaining("ИЗДАТЕЛЯ");
		// For a bad signature the exact message, not a fragment, is checked.
		assertThatThrownBy(() -> certs.importCertificate(forged, 1)).hasMessage("Certificate not valid");
		// Refused imports leave no certificate under the request's key id and the request status
		// at 0.
		assertThat(certs.getByKeyIdCertificateList(1, q.getKeyId())).isEmpty();
		assertThat(reqs.findById(q.getId()).get().getStatus()).isZero();
	}

	@Test
	void importCertFileSaveSavesAsIsWithoutChecks() throws Exception {
		KeyPair k = kp(), o = kp();
		var x = sign(n("Any t2"), o, o, n("File t2"), k.getPublic(), true);
		// Unlike importCertificate, saving the same bytes twice is accepted, though the issuer is
		// not stored and the signature is by an unknown key.
		certs.importCertFileSave(x);
		certs.importCertFileSave(x);
		// Two rows result at level 0, each keeping the CN, the issuer key id from the authority
		// key identifier, and the exact bytes.
		assertThat(certs.getByKeyIdCertificateList(0, keyId(k.getPublic()))).hasSize(2).allSatisfy(c -> assertThat(
				List.of(c.getCn(), c.getIssuerKeyIdentifier(), c.getCertData())).containsExactly("File t2", keyId(o.getPublic()), x));
	}

	@Test
	void readCertificatesAndLists() throws Exception {
		var root = certs.createRootCertificate(p("Root t2 read", NOW - DAY, NOW + DAY, 0));
		// Validity ended a second before NOW, so this root reads back as Expired while the current
		// one stays 0.
		var old = certs.createRootCertificate(p("Old t2", NOW - 2 * DAY, NOW - 1000, 0));
		var r = certs.createCertRequest(p("Child t2", 0, 0, 0));
		var sub = certs.createSubCertificate(p("Child t2", NOW, NOW + DAY, 0), root.getId(), r.getRequestData());
		int expired = Certificate.Status.Expired.toInt();
		// Status is derived on read, both for a single certificate and in the level list.
		assertThat(List.of(certs.getCertificate(old.getId()).getStatus(), certs.getCertificate(root.getId()).getStatus()))
				.containsExactly(expired, 0);
		assertThat(certs.getCertificateList(0)).filteredOn(c -> c.getId().equals(old.getId()))
				.extracting(Certificate::getStatus).containsExactly(expired);
		// The level list fills issuerName with the parent's CN.
		assertThat(certs.getCertificateList(1)).filteredOn(c -> c.getId().equals(sub.getId()))
				.extracting(Certificate::getIssuerName).containsExactly("Root t2 read");
		// The one-argument form returns only the child; the two-argument form also fills the
		// issuer name.
		assertThat(certs.getByParentCertificateList(root.getId())).extracting(Certificate::getId).containsExactly(sub.getId());
		assertThat(certs.getByParentCertificateList(1, root.getId())).extracting(Certificate::getIssuerName)
				.containsExactly("Root t2 read");
		// Roots have no parent and appear; the subordinate does not.
		assertThat(certs.getWithoutParentCertCertificateList()).extracting(Certificate::getId)
				.contains(root.getId()).doesNotContain(sub.getId());
	}

	@Test
	void readCertificateFiles() throws Exception {
		var root = certs.createRootCertificate(p("Root t2 file", NOW - DAY, NOW + DAY, 0));
		var p = creator.parseCerificate(root.getCertData());
		// The root was created with usage 0 yet parses with keyCertSign and cRLSign, the CA flag,
		// RSA 2048 and the distribution point; times match to the millisecond because NOW is whole
		// seconds.
		assertThat(List.of(p.certSubjectName().toString(), p.getDateFrom(), p.getDateTo(), p.getKeyAlgorithm(), p.getKeyLength(), p.getIsCa(), p.getKeyUsage(),
				p.getCrlDistributionPoints())).containsExactly("CN=Root t2 file,O=Test", NOW - DAY, NOW + DAY, "RSA", 2048, true, CA, List.of(DP));
		var f = creator.createCertificateFromFile(root.getCertData());
		// Only these fields are compared; for a self-signed root the issuer key id equals its own
		// key id.
		assertThat(f).usingRecursiveComparison().comparingOnlyFields("cn", "serialNumber", "keyId", "validFrom", "expiryDate", "certData").isEqualTo(root);
		assertThat(f.getIssuerKeyIdentifier()).isEqualTo(root.getKeyId());
		KeyPair k = kp(), ik = kp();
		var in = n("Issuer t2");
		// No key identifier extensions, so the key id must be derived from the public key and the
		// issuer key id stays null.
		var bare = sign(in, ik, ik, n("Bare t2"), k.getPublic(), false);
		var b = creator.createCertificateFromFile(bare);
		assertThat(Arrays.asList(b.getKeyId(), b.getIssuerKeyIdentifier())).containsExactly(keyId(k.getPublic()), null);
		var bp = creator.parseCerificate(bare);
		// Without extensions the parse gives no CA flag, usage 0 and an empty distribution point
		// list.
		assertThat(List.of(bp.getIsCa(), bp.getKeyUsage(), bp.getCrlDistributionPoints())).containsExactly(false, 0, List.of());
		// A self-signed certificate validates against itself; the bare one validates against a
		// root holding the key that signed it, even without an authority key identifier.
		creator.validateCerificate(f, f);
		creator.validateCerificate(b, creator.createCertificateFromFile(root(ik, in)));
		// Against an issuer whose key did not sign it, validation fails with this exact message.
		assertThatThrownBy(() -> creator.validateCerificate(b, f)).hasMessage("Certificate not valid");
	}
}
