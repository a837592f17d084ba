/*
 * Spring Boot smoke test: the HSM client bean comes up with the expected host, port and lmkId, a
 * log key is active now, and the first log-key creation record by admin verifies.
 */
package ru.galtatra.etp.hsmgui;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Date;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import ru.galtatra.common.crypto.payshield9000.IPayShield9000;
import ru.galtatra.etp.hsmgui.core.entities.core.LogTableEntity;
import ru.galtatra.etp.hsmgui.core.log.LogAction;
import ru.galtatra.etp.hsmgui.core.repository.core.LogTableEntityRepository;
import ru.galtatra.etp.hsmgui.core.service.core.LogService;

@SpringBootTest
class HsmGuiApplicationTests {

    @Autowired IPayShield9000 hsm;
    @Autowired LogService logService;
    @Autowired LogTableEntityRepository logs;

    @Test
    void startsWithHsmFromSettingsAndFirstLogKey() throws Exception {
        // AssertJ reads these by reflection, so the bean must expose host, port and lmkId as
        // fields or getters.
        assertThat(hsm).hasFieldOrPropertyWithValue("host", "127.0.0.1")
                .hasFieldOrPropertyWithValue("port", 1500).hasFieldOrPropertyWithValue("lmkId", 0);
        assertThat(logService.getActiveKey(new Date())).isNotNull();
        // orElseThrow fails the test with NoSuchElementException if no such record exists.
        LogTableEntity first = logs.findAll().stream().filter(l -> l.getAction() == LogAction.LOG_KEY_CREATE
                && "admin".equals(l.getUser().getLogin())).findFirst().orElseThrow();
        assertThat(logService.verifyLog(first)).isTrue();
    }
}
