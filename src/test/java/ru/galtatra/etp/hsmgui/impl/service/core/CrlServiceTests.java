/*
 * Integration tests of CRL handling in a Spring Boot context. Certificates are issued through the
 * certificate service, marked for revocation, gathered into signed CRLs, and checked by parsing
 * the CRL bytes with JCA; other cases import a root, certificates and a CRL signed outside the
 * service with Bouncy Castle. Helpers wrap issuing, revocation, status reads and serial
 * extraction. An entry is pending while its CRL id is null; once a CRL includes it, the CRL id is
 * set and the certificate status goes from 1 to 2.
 */
package ru.galtatra.etp.hsmgui.impl.service.core;

import static org.assertj.core.api.Assertions.*;
import static ru.galtatra.common.crypto.pkix.RevocationReason.*;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.*;
import java.security.cert.*;
import java.sql.Timestamp;
import java.util.*;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.*;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.*;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import ru.galtatra.common.Util;
import ru.galtatra.common.crypto.pkix.RevocationReason;
import ru.galtatra.etp.hsmgui.core.*;
import ru.galtatra.etp.hsmgui.core.entities.core.*;
import ru.galtatra.etp.hsmgui.core.entities.core.Certificate;
import ru.galtatra.etp.hsmgui.core.repository.core.*;
import ru.galtatra.etp.hsmgui.core.service.core.*;

@SpringBootTest
class CrlServiceTests {
    /**
     * WIN is the ten-minute margin the tests expect on nextUpdate: a period of p days ends at
     * thisUpdate + p days + WIN, e.g. 7 days gives 604800000 + 600000 ms.
     */
    static final long DAY = 86_400_000L, NOW = System.currentTimeMillis(), WIN = 600_000L;
    /**
     * Certificate status codes as the assertions read them.
     */
    static final int ACTIVE = 0, PENDING = 1, REVOKED = 2;

    @Autowired CrlService crls;
    @Autowired CertificateService certs;
    @Autowired CertificateCreatorService creator;
    @Autowired CertificateRepository cr;
    @Autowired CrlRepository crlr;
    @Autowired CrlEntryRepository er;

    CertParams params(String cn, long to) {
        var n = new CertificateSubjectName();
        n.put("CN", cn); n.put("OU", "IT"); n.put("O", "Acme");
        var p = new CertParams(n);
        // Validity from a day before NOW, 1024-bit keys, and usage 128, which is the Bouncy Castle
        // digitalSignature bit.
        p.setDateFrom(NOW - DAY); p.setDateTo(to); p.setKeyLength(1024); p.setKeyUsage(128);
        return p;
    }

    Certificate root(String cn, long to) throws Exception { return certs.createRootCertificate(params(cn, to)); }

    /**
     * Issues a subordinate from a request built with the same parameters.
     */
    Certificate sub(Certificate r, String cn, long to) throws Exception {
        var p = params(cn, to);
        return certs.createSubCertificate(p, r.getId(), certs.createCertRequest(p).getRequestData());
    }

    /**
     * Revocation with an empty comment; the returned text is ignored.
     */
    void revoke(Certificate c, RevocationReason r) throws Exception { crls.revokeCertificate(c.getId(), r, ""); }

    /**
     * Reads status from the repository rather than from the entity passed in.
     */
    int status(Certificate c) { return cr.findById(c.getId()).get().getStatus(); }

    /**
     * Drops milliseconds, as CRL times carry whole seconds: 12345678 ms becomes 12345000.
     */
    long sec(Timestamp t) { return t.getTime() / 1000 * 1000; }

    CertificateFactory cf() throws Exception { return CertificateFactory.getInstance("X.509"); }

    X509CRL x509(Crl c) throws Exception { return (X509CRL) cf().generateCRL(new ByteArrayInputStream(c.getCrlData())); }

    /**
     * The hex form the service stores serial numbers in, so CRL entries compare with
     * getSerialNumber.
     */
    String hex(BigInteger i) { return Util.byteArrayToHexString(i.toByteArray()); }

    /**
     * Serials of the revoked entries in CRL order; JCA returns null here for a CRL with no
     * entries.
     */
    List<String> serials(Crl c) throws Exception {
        return x509(c).getRevokedCertificates().stream().map(e -> hex(e.getSerialNumber())).toList();
    }

    /**
     * Expects revocation to be refused with a message containing the fragment.
     */
    void refused(Long id, String msg) {
        assertThatThrownBy(() -> crls.revokeCertificate(id, unspecified, "")).hasMessageContaining(msg);
    }

    @Test
    void revokeCertificateWritesPendingEntry() throws Exception {
        Certificate r = root("R1", NOW + DAY), s = sub(r, "Ivanov", NOW + DAY);
        // Revocation only prepares an entry; the certificate becomes pending, not revoked.
        assertThat(crls.revokeCertificate(s.getId(), keyCompromise, "lost")).contains("подготовлен к отзыву");
        assertThat(status(s)).isEqualTo(PENDING);
        // keyCompromise is stored as code 1, the title is built as CN (O, OU), and crlId stays
        // null until a CRL includes the entry.
        assertThat(crls.getPendingRevocationCertList(r.getId()))
                .extracting(CrlEntry::getCertId, CrlEntry::getSerialNumber, CrlEntry::getRevocationReason,
                        CrlEntry::getComment, CrlEntry::getTitle, CrlEntry::getCrlId)
                .containsExactly(tuple(s.getId(), s.getSerialNumber(), 1, "lost", "Ivanov (Acme, IT)", null));
    }

    @Test
    void revokeCertificateRefusals() throws Exception {
        // old expired a second before NOW; orphan is then given a parent id that matches no
        // certificate.
        Certificate r = root("R2", NOW + DAY), s = sub(r, "S2", NOW + DAY), old = sub(r, "Old2", NOW - 1000),
                orphan = sub(r, "Orphan2", NOW + DAY);
        orphan.setParentCertId(-1L);
        cr.save(orphan);
        // Refusals in turn: unknown id, expired certificate, the root itself, missing issuer, then
        // a certificate already pending.
        refused(-1L, "ID = -1 не найден");
        refused(old.getId(), "истек");
        refused(r.getId(), "не авторизован");
        refused(orphan.getId(), "ИЗДАТЕЛЯ");
        revoke(s, unspecified);
        refused(s.getId(), "'RevocationPending'");
        // Generating the CRL takes the pending entry into it.
        Crl c = crls.generateCrl(r.getId(), 1L);
        assertThat(serials(c)).containsExactly(s.getSerialNumber());
        // Status is forced back to active so that the status check no longer refuses; the refusal
        // must then name the CRL that already lists the certificate.
        s = cr.findById(s.getId()).get();
        s.setStatus(ACTIVE);
        cr.save(s);
        refused(s.getId(), "уже входит в CRL с ID = " + c.getId());
        // Entries already in a CRL are no longer pending.
        assertThat(crls.getPendingRevocationCertList(r.getId())).isEmpty();
    }

    @Test
    void generateCrlSignsPendingEntriesAndRevokes() throws Exception {
        Certificate r = root("R3", NOW + DAY), a = sub(r, "A3", NOW + DAY), b = sub(r, "B3", NOW + DAY);
        revoke(a, keyCompromise);
        revoke(b, superseded);
        var pending = crls.getPendingRevocationCertList(r.getId());
        // t bounds thisUpdate from below.
        long t = System.currentTimeMillis();
        Crl c = crls.generateCrl(r.getId(), 7L);
        var x = x509(c);
        x.verify(cf().generateCertificate(new ByteArrayInputStream(r.getCertData())).getPublicKey());
        // With no earlier CRL, thisUpdate falls within the generate call.
        assertThat(c.getThisUpdate().getTime()).isBetween(t, System.currentTimeMillis());
        // nextUpdate is thisUpdate + 7 days + WIN; the encoded CRL holds it to the second.
        assertThat(c.getNextUpdate().getTime()).isEqualTo(c.getThisUpdate().getTime() + 7 * DAY + WIN);
        assertThat(x.getNextUpdate().getTime()).isEqualTo(sec(c.getNextUpdate()));
        assertThat(x.getRevokedCertificates()).hasSize(2);
        for (CrlEntry e : pending) {
            // The stored hex serial turned back into the BigInteger the CRL is indexed by.
            var xe = x.getRevokedCertificate(new BigInteger(Util.hexStringToByteArray(e.getSerialNumber())));
            assertThat(xe.getRevocationDate().getTime()).isEqualTo(sec(e.getRevocationDate()));
            // The JCA CRLReason ordinal matches the stored code, e.g. keyCompromise is 1 in both.
            assertThat(xe.getRevocationReason().ordinal()).isEqualTo(e.getRevocationReason());
            // Each entry now carries the CRL id and its certificate is revoked.
            assertThat(er.findById(e.getId()).get().getCrlId()).isEqualTo(c.getId());
            assertThat(cr.findById(e.getCertId()).get().getStatus()).isEqualTo(REVOKED);
        }
        // A CRL of a root is level 0.
        assertThat(c.getLevel()).isZero();
    }

    @Test
    void generateCrlDatesPreviousEntriesAndRefusals() throws Exception {
        // An unknown issuer and an expired issuer are both refused.
        assertThatThrownBy(() -> crls.generateCrl(-1L, 1L)).hasMessageContaining("не найден");
        var old = root("Old4", NOW - 1000);
        assertThatThrownBy(() -> crls.generateCrl(old.getId(), 1L)).hasMessageContaining("истек");
        Certificate r = root("R4", NOW + DAY), a = sub(r, "A4", NOW + DAY), b = sub(r, "B4", NOW + DAY);
        revoke(a, keyCompromise);
        var c1 = crls.generateCrl(r.getId(), 1L);
        // b is revoked after c1, so only c2 can list it.
        revoke(b, superseded);
        var c2 = crls.generateCrl(r.getId(), 2L);
        // c2 starts where c1's nominal period ended, c1's nextUpdate minus WIN, and still lists a
        // from the earlier CRL.
        assertThat(c2.getThisUpdate().getTime()).isEqualTo(c1.getNextUpdate().getTime() - WIN);
        assertThat(c2.getNextUpdate().getTime()).isEqualTo(c2.getThisUpdate().getTime() + 2 * DAY + WIN);
        assertThat(serials(c2)).containsExactlyInAnyOrder(a.getSerialNumber(), b.getSerialNumber());
        // A further CRL would start at c2's period end, about three days ahead, so it is refused.
        assertThatThrownBy(() -> crls.generateCrl(r.getId(), 1L)).hasMessageContaining("не начал действовать");
        // Shifting both stored CRLs back four days puts c2's period end about a day in the past.
        for (Crl c : crlr.findAllByIssuer(0, r.getId())) {
            c.setThisUpdate(new Timestamp(c.getThisUpdate().getTime() - 4 * DAY));
            c.setNextUpdate(new Timestamp(c.getNextUpdate().getTime() - 4 * DAY));
            crlr.save(c);
        }
        long t = System.currentTimeMillis();
        var c3 = crls.generateCrl(r.getId(), 1L);
        // When the previous period has already ended, the new CRL starts at the current time
        // instead.
        assertThat(c3.getThisUpdate().getTime()).isGreaterThanOrEqualTo(t);
        // Each new CRL lists every entry of the issuer so far, not just the new ones.
        assertThat(serials(c3)).containsExactlyInAnyOrder(a.getSerialNumber(), b.getSerialNumber());
    }

    @Test
    void readCrls() throws Exception {
        Certificate r = root("R5", NOW + DAY), s = sub(r, "S5", NOW + DAY);
        // A fresh issuer has no CRL yet, so null.
        assertThat(crls.getLastCrl(r.getId())).isNull();
        revoke(s, keyCompromise);
        Crl c = crls.generateCrl(r.getId(), 3L);
        assertThat(crls.getCrlList(0)).filteredOn(x -> x.getId().equals(c.getId()))
                .extracting(Crl::getIssuerName).containsExactly(r.getSubjectName());
        assertThat(crls.getCrlList(0, r.getId())).extracting(Crl::getId).containsExactly(c.getId());
        assertThat(crls.getCrl(c.getId()).getCrlData()).isEqualTo(c.getCrlData());
        assertThat(crls.getLastCrl(r.getId()).getId()).isEqualTo(c.getId());
        var p = creator.parseCrl(c.getCrlData());
        assertThat(p.getIssuerName()).contains("CN=R5");
        // The parsed nextUpdate is in whole seconds and equals the stored value with milliseconds
        // dropped.
        assertThat(p.getNextUpdate()).isEqualTo(sec(c.getNextUpdate()));
        // A CRL built from bytes records the issuer's key id from its authority key identifier.
        assertThat(creator.createCrlFromFile(c.getCrlData()).getIssuerKeyIdentifier()).isEqualTo(r.getKeyId());
        assertThat(creator.checkCertInCrl(s.getCertData(), c.getCrlData())).isTrue();
        // The issuer's own certificate is not listed.
        assertThat(creator.checkCertInCrl(r.getCertData(), c.getCrlData())).isFalse();
    }

    @Test
    void importCrlMadeElsewhereAndCertificateListedInIt() throws Exception {
        var k = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // NOW in the subject gives each run a different root name.
        var rn = new X500Name("CN=Outside" + NOW + ",O=Ext");
        // The outside root is made and imported with the certificate tests' helpers.
        certs.importCertificate(CertificateServiceTests.root(k, rn), 0);
        var root = cr.findAllByKeyId(0, CertificateServiceTests.keyId(k.getPublic())).get(0);
        var ch = new X509CertificateHolder[3];
        var sn = new String[3];
        for (int i = 0; i < 3; i++) {
            // Three certificates from service-made requests, signed outside by the root key; none
            // is imported yet.
            ch[i] = new X509CertificateHolder(CertificateServiceTests.issue(rn, k, k, certs.createCertRequest(params("C6" + i, NOW + DAY))));
            sn[i] = hex(ch[i].getSerialNumber());
        }
        // With no CRL yet for the root, importing a subordinate returns a warning and still stores
        // it.
        assertThat(certs.importCertificate(ch[0].getEncoded(), 1)).contains("отсутствует актуальный CRL");
        // ch[2] is imported and never listed in a CRL, so it must stay active.
        certs.importCertificate(ch[2].getEncoded(), 1);
        // An outside CRL listing ch[0] and ch[1] with reason code 1, carrying an authority key
        // identifier for the root's key.
        var b = new X509v2CRLBuilder(rn, new Date(NOW)).setNextUpdate(new Date(NOW + DAY));
        b.addCRLEntry(ch[0].getSerialNumber(), new Date(NOW), 1);
        b.addCRLEntry(ch[1].getSerialNumber(), new Date(NOW), 1);
        b.addExtension(Extension.authorityKeyIdentifier, false, new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(k.getPublic()));
        var crl = b.build(new JcaContentSignerBuilder("SHA256withRSA").build(k.getPrivate())).getEncoded();
        // Importing this root-issued CRL at level 1 is refused.
        assertThatThrownBy(() -> crls.importCrl(crl, 1)).hasMessageContaining("не найден");
        // The same contents signed by an unrelated key.
        var forged = b.build(new JcaContentSignerBuilder("SHA256withRSA").build(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate()));
        assertThatThrownBy(() -> crls.importCrl(forged.getEncoded(), 0)).hasMessageContaining("Подпись CRL не прошла проверку");
        assertThat(crls.importCrl(crl, 0)).isEqualTo("CRL успешно сохранен в БД");
        // The same CRL bytes cannot be imported twice.
        assertThatThrownBy(() -> crls.importCrl(crl, 0)).hasMessageContaining("уже существует");
        // The CRL is stored at level 0 under the root, with the exact bytes.
        assertThat(crls.getCrlList(0, root.getId())).extracting(Crl::getIssuerName, Crl::getLevel, Crl::getCrlData)
                .containsExactly(tuple(root.getSubjectName(), 0, crl));
        // ch[1], listed in the CRL, is still imported but with a warning.
        assertThat(certs.importCertificate(ch[1].getEncoded(), 1)).startsWith("Импортируемый сертификат найден в CRL");
        // ch[0], imported before the CRL, is revoked by the CRL import, ch[1] comes in revoked,
        // and ch[2] stays active.
        assertThat(cr.findAllByParentCertificate(1, root.getId())).extracting(Certificate::getSerialNumber, Certificate::getStatus)
                .containsExactlyInAnyOrder(tuple(sn[0], REVOKED), tuple(sn[1], REVOKED), tuple(sn[2], ACTIVE));
    }
}
