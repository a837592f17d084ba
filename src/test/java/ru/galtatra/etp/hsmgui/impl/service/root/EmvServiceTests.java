package ru.galtatra.etp.hsmgui.impl.service.root;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static ru.galtatra.etp.hsmgui.core.entities.root.EmvCertificateEntity.CertificateType.*;

import java.io.*;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.*;
import java.security.interfaces.*;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.zip.ZipInputStream;

import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import ru.galtatra.etp.hsmgui.core.entities.root.EmvCertificateEntity;
import ru.galtatra.etp.hsmgui.core.repository.root.EmvRepository;
import ru.galtatra.etp.hsmgui.core.service.root.EmvService;

@SpringBootTest
class EmvServiceTests {

    @Autowired
    EmvService emvService;
    @Autowired
    EmvRepository emvRepository;

    static String uid() { return "emv-" + UUID.randomUUID(); }

    static String s(byte[] b) { return new String(b, ISO_8859_1); }

    static long ms(String d) throws Exception { return new SimpleDateFormat("dd.MM.yyyy").parse(d).getTime(); }

    static byte[] modulus() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        return BigIntegers.asUnsignedByteArray(((RSAPublicKey) g.generateKeyPair().getPublic()).getModulus());
    }

    static byte[] csr(String sn, String model, byte[] mod) {
        return ByteBuffer.allocate(4 + sn.length() + model.length() + mod.length).put((byte) sn.length())
                .put(sn.getBytes(ISO_8859_1)).put((byte) model.length()).put(model.getBytes(ISO_8859_1))
                .putShort((short) mod.length).put(mod).array();
    }

    static String recover(byte[] data, byte[] mod) {
        return s(new BigInteger(1, Arrays.copyOf(data, mod.length)).modPow(BigInteger.valueOf(3), new BigInteger(1, mod)).toByteArray());
    }

    static EmvCertificateEntity in(List<EmvCertificateEntity> l, Long id) {
        return l.stream().filter(c -> c.getId().equals(id)).findFirst().get();
    }

    EmvCertificateEntity root(String date) throws Exception { return emvService.generateRootCertificate(uid(), date); }

    @Test
    void generateRootCertificateStoresSelfRecoverableRoot() throws Exception {
        EmvCertificateEntity root = emvRepository.findById(root("31.12.2040").getId()).get();
        byte[] mod = root.getPublicKeyModulus();
        assertThat(root).extracting("type", "serialNumber", "deviceSN", "deviceModel", "parentCert")
                .containsExactly(ROOT, 1, "1", "ROOTCA", null);
        assertThat(root.getExpiryDate().getTime()).isEqualTo(ms("31.12.2040"));
        assertThat(((RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(root.getPrivateKey())))
                .getModulus()).isEqualTo(new BigInteger(1, mod));
        assertThat(root.getKeyId()).isEqualToIgnoringCase(Hex.toHexString(MessageDigest.getInstance("SHA-1").digest(mod)));
        assertThat(root.getCertData()).hasSize(mod.length);
        assertThat(recover(root.getCertData(), mod)).startsWith("\u006A\u0002").endsWith("\u00BC")
                .contains("\u00011\u0006ROOTCA").contains(s(Arrays.copyOf(mod, 40)));
    }

    @Test
    void validateRequestReadsRequestAndRejectsMalformedOrCertifiedKey() throws Exception {
        byte[] req = csr("SN-42", "TERM-7", modulus());
        assertThat(emvService.validateRequest(req)).extracting("deviceSN", "deviceModel").containsExactly("SN-42", "TERM-7");
        assertThat(emvService.validateRequest(Arrays.copyOf(req, 100))).isNull();
        assertThat(emvService.validateRequest(new byte[] { 1, 'A', 1, 'B', 0, 0 })).isNull();
        assertThat(emvService.validateRequest(csr("X", "Y", root("01.01.2040").getPublicKeyModulus()))).isNull();
    }

    @Test
    void generateSubCertificateSignsRequestUnderParentWithNextSerial() throws Exception {
        EmvCertificateEntity root = root("01.01.2040");
        byte[] mod = modulus();
        Long id = emvService.generateSubCertificate(uid(), "15.06.2035", root.getId(), csr("DEV-9", "MDL", mod)).getId();
        EmvCertificateEntity sub = emvRepository.findById(id).get();
        assertThat(sub).extracting("type", "serialNumber", "deviceSN", "deviceModel", "parentCert.id")
                .containsExactly(CAD, 1, "DEV-9", "MDL", root.getId());
        assertThat(sub.getPublicKeyModulus()).isEqualTo(mod);
        String expiry = s(ByteBuffer.allocate(8).putLong(ms("15.06.2035")).array());
        assertThat(recover(sub.getCertData(), root.getPublicKeyModulus())).startsWith("\u006A\u0004").endsWith("\u00BC")
                .contains("\u0005DEV-9\u0003MDL" + expiry).contains(s(Arrays.copyOf(mod, 40)));
        assertThat(s(sub.getCertData())).hasSize(128 + 51).endsWith(s(Arrays.copyOfRange(mod, 77, 128)));
        assertThat(emvService.generateSubCertificate(uid(), "15.06.2035", root.getId(), csr("D2", "M", modulus()))
                .getSerialNumber()).isEqualTo(2);
    }

    @Test
    void generateSubCertificateRefusesCertifiedKeyAndUnknownParent() throws Exception {
        EmvCertificateEntity root = root("01.01.2040");
        byte[] req = csr("DUP", "M", modulus()), fresh = csr("NEW", "M", modulus());
        emvService.generateSubCertificate(uid(), "01.01.2039", root.getId(), req);
        assertThatThrownBy(() -> emvService.generateSubCertificate(uid(), "01.01.2039", root.getId(), req)).hasMessageContaining("выпущен");
        assertThatThrownBy(() -> emvService.generateSubCertificate(uid(), "01.01.2039", root.getId(),
                csr("R", "M", root.getPublicKeyModulus()))).hasMessageContaining("выпущен");
        assertThatThrownBy(() -> emvService.generateSubCertificate(uid(), "01.01.2039", -1L, fresh)).hasMessageContaining("not found");
        assertThat(emvService.validateRequest(fresh)).isNotNull();
    }

    @Test
    void certificatesAreListedReadAndExportedWithParent() throws Exception {
        EmvCertificateEntity old = root("01.01.2020"), root = root("01.01.2040");
        EmvCertificateEntity sub = emvService.generateSubCertificate(uid(), "01.01.2039", root.getId(), csr("L", "M", modulus()));
        List<EmvCertificateEntity> roots = emvService.getCertificateList(0);
        assertThat(in(roots, old.getId()).getStatus()).isEqualTo(1);
        assertThat(in(roots, root.getId()).getStatus()).isEqualTo(0);
        assertThat(in(emvService.getCertificateList(1), sub.getId()).getIssuerName()).isEqualTo(root.getName());
        assertThat(emvService.getCertificate(sub.getId()).getName()).isEqualTo(sub.getName());
        assertThat(emvService.getCertificate(-1L)).isNull();
        assertThat(emvService.getCertificateEncoded(sub.getId(), false, "admin")).isEqualTo(sub.getCertData());
        assertThat(Base64.getDecoder().decode(emvService.getCertificateEncoded(sub.getId(), true, "admin")))
                .isEqualTo(sub.getCertData());
        assertThatThrownBy(() -> emvService.getCertificateEncoded(-1L, false, "admin"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        emvService.writeCertificateChain(out, sub.getId(), false, "admin");
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()));
        assertThat(zip.getNextEntry().getName()).isEqualTo(sub.getName() + ".emv");
        assertThat(zip.readAllBytes()).isEqualTo(sub.getCertData());
        assertThat(zip.getNextEntry().getName()).isEqualTo(root.getName() + ".emv");
        assertThat(zip.readAllBytes()).isEqualTo(root.getCertData());
        assertThat(zip.getNextEntry()).isNull();
    }
}
