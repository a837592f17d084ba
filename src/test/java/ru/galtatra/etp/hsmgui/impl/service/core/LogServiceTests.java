/*
 * Spring Boot integration tests that run the log service against the full application context and
 * shared database. Each test writes entries through logAction or replaceKey and reads them back
 * through the repositories. It then checks the signed text, the HSM MAC under the newest stored
 * key, which key is in force at a given date, verification and the hourly export. Messages carry
 * System.nanoTime so that a lookup by message finds only the row the test just wrote. Rows these
 * tests leave pending or tampered are flagged exported so that export runs do not pick them up.
 */
package ru.galtatra.etp.hsmgui.impl.service.core;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.scheduling.config.CronTask;
import org.springframework.scheduling.config.ScheduledTaskHolder;

import ru.galtatra.common.Util;
import ru.galtatra.common.crypto.payshield9000.IPayShield9000;
import ru.galtatra.common.crypto.payshield9000.PayShield9000Exception;
import ru.galtatra.common.crypto.payshield9000.PayShield9000Key.KeyType;
import ru.galtatra.etp.hsmgui.core.entities.core.*;
import ru.galtatra.etp.hsmgui.core.log.LogAction;
import ru.galtatra.etp.hsmgui.core.repository.core.*;
import ru.galtatra.etp.hsmgui.core.service.core.*;

@SpringBootTest
class LogServiceTests {

    @Autowired LogService ls;
    @Autowired ExportLogService export;
    @Autowired LogTableEntityRepository logs;
    @Autowired KeyStorageEntityRepository keys;
    @Autowired UserRepository users;
    @Autowired IPayShield9000 hsm;
    @Autowired ScheduledTaskHolder tasks;

    /**
     * Fails the test unless logAction reports success, then finds the stored row by its message.
     * The message must be unique, or an older row could match, and orElseThrow fails if nothing
     * was stored.
     */
    LogTableEntity log(String msg, boolean ok, List<String> officers) {
        assertThat(ls.logAction(LogAction.LOGIN, "admin", ok, msg, new Date(), officers)).isTrue();
        return logs.findAll().stream().filter(l -> msg.equals(l.getMessage())).findFirst().orElseThrow();
    }

    /**
     * Computes the expected signature as the HSM's TAK MAC over the text bytes, rendered by
     * Util.byteArrayToHexString so it compares directly with the stored value.
     */
    String mac(String key, String text) throws Exception {
        return Util.byteArrayToHexString(hsm.calculateMac(true, KeyType.TAK, key, text.getBytes()));
    }

    @Test
    void logActionStoresFormattedTextSignedWithNewestKey() throws Exception {
        // In the signed text the user appears as login followed by the database id in brackets,
        // for example admin(1).
        String m = "m" + System.nanoTime(), a = "admin(" + users.findByLogin("admin").getId() + ")";
        LogTableEntity l = log(m, true, List.of("admin", "admin"));
        // The whole layout is pinned. The time comes from the stored date with seconds precision,
        // and officers are joined with ", ".
        assertThat(l.getSignMessage()).isEqualTo("Операция: Вход в систему\nПользователь: " + a + "\nВремя операции: "
                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(l.getDated())
                + "\nОфицеры подтвердившие операцию: " + a + ", " + a + "\nРезультат: Успех\nИнформация об операции: " + m + "\n");
        // The stored signature must equal the MAC under the most recently dated key.
        assertThat(l.getSignature()).isEqualTo(mac(keys.findTopByOrderByDatedDesc().get().getDesKey(), l.getSignMessage()));
        // A failed action with null officers has no officers line, and its message moves under the
        // error-reason heading.
        assertThat(log(m + "e", false, null).getSignMessage()).doesNotContain("Офицеры")
                .endsWith("\nРезультат: Ошибка\nПричина ошибки: " + m + "e\n");
        // A null login and an unknown login both return false and add no row, which the count
        // before and after proves.
        long n = logs.count();
        assertThat(ls.logAction(LogAction.LOGIN, null, true, m, new Date(), null)).isFalse();
        assertThat(ls.logAction(LogAction.LOGIN, "nobody" + m, true, m, new Date(), null)).isFalse();
        assertThat(logs.count()).isEqualTo(n);
    }

    @Test
    void replaceKeyStoresKeyInForceFromItsLoggedDate() throws Exception {
        // replaceKey returns the new DES key as 32 characters.
        String des = ls.replaceKey("admin");
        KeyStorageEntity k = keys.findTopByOrderByDatedDesc().get();
        assertThat(k.getDesKey()).isEqualTo(des).hasSize(32);
        assertThat(k.getUserId()).isEqualTo(users.findByLogin("admin").getId());
        // The key creation is logged with a message ending in a space and the key's KCV, with the
        // same date as the key row.
        LogTableEntity l = logs.findAll().stream().filter(e -> e.getMessage().endsWith(" " + k.getKcv())).findFirst().orElseThrow();
        assertThat(l.getAction()).isEqualTo(LogAction.LOG_KEY_CREATE);
        assertThat(l.getDated()).isEqualTo(k.getDated());
        // A key is in force from its own date inclusive, so one millisecond earlier gives a
        // different key, and the epoch gives none.
        assertThat(ls.getActiveKey(k.getDated()).getId()).isEqualTo(k.getId());
        assertThat(ls.getActiveKey(new Date(k.getDated().getTime() - 1)).getId()).isNotEqualTo(k.getId());
        assertThat(ls.getActiveKey(new Date(0))).isNull();
        // Every key-creation entry must verify, including those written before the newest key
        // existed.
        for (LogTableEntity e : logs.findAll())
            if (e.getAction() == LogAction.LOG_KEY_CREATE) assertThat(ls.verifyLog(e)).isTrue();
    }

    @Test
    void concurrentLogActionsSignTheirOwnTime() throws Exception {
        // The tag keeps this run's 400 rows apart from rows left by earlier runs.
        String tag = "p" + System.nanoTime() + "-";
        var pool = Executors.newFixedThreadPool(8);
        var jobs = new ArrayList<Future<Boolean>>();
        for (int i = 0; i < 400; i++) {
            // Each date steps back 25,201,000 ms, which is 7 h 0 min 1 s, so neighbouring jobs
            // differ in hour and second. Job 399 lies about 116 days back. A time taken from
            // another thread would therefore show up in the text.
            Date d = new Date(System.currentTimeMillis() - i * 25_201_000L);
            String m = tag + i;
            jobs.add(pool.submit(() -> ls.logAction(LogAction.LOGIN, "admin", true, m, d, null)));
        }
        // get rethrows any failure from a worker, and each job must also return true.
        for (var j : jobs) assertThat(j.get()).isTrue();
        pool.shutdown();
        var f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        var mine = logs.findAll().stream().filter(l -> l.getMessage().startsWith(tag)).toList();
        // Flagged exported and saved so these 400 rows are not left pending for the export test.
        mine.forEach(l -> l.setExported(true));
        logs.saveAll(mine);
        // Each entry's signed text must carry its own date to the second.
        assertThat(mine).hasSize(400).allSatisfy(l ->
                assertThat(l.getSignMessage()).contains("\nВремя операции: " + f.format(l.getDated()) + "\n"));
    }

    @Test
    void replaceKeyFailureWithNoKeyStoredIsThrown() throws Exception {
        // An HSM mock that fails key generation. The mocked key repository returns Mockito
        // defaults, so no key is stored.
        IPayShield9000 down = mock(IPayShield9000.class);
        when(down.GenerateKey(any(), any(), any(), any(), any(), any(), any(), any())).thenThrow(new PayShield9000Exception("down"));
        // Built by hand so that only this instance uses the failing HSM. The exception must reach
        // the caller unchanged.
        var s = new LogServiceImpl(logs, users, mock(KeyStorageEntityRepository.class), down);
        assertThatThrownBy(() -> s.replaceKey("admin")).isInstanceOf(PayShield9000Exception.class).hasMessage("down");
    }

    @Test
    void verifyLogFailsOnChangedTextOrSignature() throws Exception {
        LogTableEntity l = log("v" + System.nanoTime(), true, null);
        String s = l.getSignature();
        assertThat(ls.verifyLog(l)).isTrue();
        // Swaps the first hex character between 0 and 1, which changes the signature but keeps it
        // valid hex.
        l.setSignature((s.charAt(0) == '0' ? "1" : "0") + s.substring(1));
        assertThat(ls.verifyLog(l)).isFalse();
        l.setSignature(s);
        // One trailing space is enough to break verification, and null gives false rather than an
        // exception.
        l.setSignMessage(l.getSignMessage() + " ");
        assertThat(ls.verifyLog(l)).isFalse();
        assertThat(ls.verifyLog(null)).isFalse();
    }

    @Test
    void exportAppendsPendingFlagsTamperedHourly() throws Exception {
        log("x" + System.nanoTime(), true, null);
        LogTableEntity bad = log("t" + System.nanoTime(), true, null);
        String text = bad.getSignMessage();
        bad.setSignMessage(text + "!");
        logs.save(bad);
        // The pending snapshot is taken before export and includes the tampered row.
        List<LogTableEntity> pending = logs.findNotExportedLogs();
        // The export file is named by today's date. o is its size before the run, so only the
        // bytes appended by this run are checked.
        Path f = Path.of("target/export", new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log");
        int o = (int) (Files.exists(f) ? Files.size(f) : 0);
        export.exportLog();
        byte[] b = Files.readAllBytes(f);
        String out = new String(b, o, b.length - o);
        for (LogTableEntity l : pending) {
            assertThat(out).contains("--- Сообщение ---\n" + l.getSignMessage() + "\n--- Подпись ---\n" + l.getSignature() + "\n");
            assertThat(logs.findById(l.getId()).get().isExported()).isTrue();
        }
        // Splitting with limit -1 yields two parts only when the phrase occurs exactly once,
        // meaning only the tampered row is flagged.
        assertThat(out.split("не прошла проверку подписи", -1)).hasSize(2);
        assertThat(out).contains("Следующая запись с ID " + bad.getId() + " не прошла проверку подписи:");
        // Restores the text and flags the row exported so that later runs neither verify nor
        // export it again.
        bad.setSignMessage(text);
        bad.setExported(true);
        logs.save(bad);
        // exportLog must be registered as a cron task firing at second 0, minute 0 of every hour.
        assertThat(tasks.getScheduledTasks()).anyMatch(t -> t.getTask() instanceof CronTask c
                && c.getExpression().equals("0 0 */1 * * *") && c.toString().endsWith("exportLog"));
    }
}
