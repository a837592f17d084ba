/*
 * Spring Boot integration tests of the user and setting services against the shared database. User
 * tests create a fresh user through saveUser with a nanoTime login. After each service call they
 * reload the row through the repository, because the services change stored state rather than the
 * object the test holds. Between them they cover password validation and hashing, the login
 * checks, block toggling, the password-change rules, expiry, and the setting defaults and
 * all-or-nothing saves. The settings test puts its three values back in finally because the
 * context and database are shared.
 */
package ru.galtatra.etp.hsmgui.impl.service.core;

import static java.util.stream.Collectors.toSet;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static ru.galtatra.etp.hsmgui.core.security.utils.SecurityUtils.hashPassword;

import java.sql.Timestamp;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import ru.galtatra.etp.hsmgui.core.entities.core.*;
import ru.galtatra.etp.hsmgui.core.exception.PasswordVerificationException;
import ru.galtatra.etp.hsmgui.core.repository.core.*;
import ru.galtatra.etp.hsmgui.core.service.core.*;

@SpringBootTest
class UserSettingServiceTests {

    /**
     * Both passwords pass the length and digit rules.
     */
    static final String PW = "Passw0rd1", NEW = "N3wPassw0rd";
    @Autowired UserService us;
    @Autowired SettingService ss;
    @Autowired UserRepository users;
    @Autowired PasswordHistoryEntityRepository hist;
    @Autowired SettingRepository settings;

    /**
     * Roles are picked by name from getRoles, so a name no role has, such as "none", gives an
     * empty set. The returned user is the stored one, so its password is the hash.
     */
    User user(String role, String pw) throws Exception {
        User u = new User();
        u.setLogin("u" + System.nanoTime());
        u.setEmail(u.getLogin() + "@t.ru");
        u.setPassword(pw);
        u.setRoles(us.getRoles().stream().filter(r -> r.getName().equals(role)).collect(toSet()));
        us.saveUser(u);
        return users.findByLogin(u.getLogin());
    }

    User get(User u) { return users.findById(u.getId()).get(); }

    /**
     * Moves the password date back by days times 86,400,000 ms; for example, 2 days is 172,800,000
     * ms.
     */
    void setDate(User u, long days) {
        u.setPswdDate(new Timestamp(System.currentTimeMillis() - days * 86_400_000L));
        users.save(u);
    }

    @Test
    void saveUserValidatesHashesAndKeepsStoredPassword() throws Exception {
        // Validation runs before saving. Five characters fail the length rule, and eight letters
        // with no digit fail the digit rule.
        assertThatThrownBy(() -> user("operator", "Pass1")).isInstanceOf(PasswordVerificationException.class)
                .hasMessage("Пароль должен содержать не менее 8 символов");
        assertThatThrownBy(() -> user("operator", "Password")).hasMessage("Пароль должен содержать хотя бы одну цифру");
        User u = user("operator", PW);
        // A new user is stored hashed, active 1, attempt 0 and flagged to change the password,
        // with the hash also written to history.
        assertThat(u).extracting(User::getPassword, User::getActive, User::getAttempt, User::isPswdNeedChange)
                .containsExactly(hashPassword(PW), 1, 0, true);
        assertThat(hist.existsByUserAndPassword(u, hashPassword(PW))).isTrue();
        assertThat(us.checkPasswordExpired(u.getLogin())).isFalse();
        // Saving an existing user keeps the stored hash even though the password field changed,
        // while other fields such as email are updated.
        u.setPassword("Other1234");
        u.setEmail("new@t.ru");
        us.saveUser(u);
        assertThat(get(u)).extracting(User::getPassword, User::getEmail).containsExactly(hashPassword(PW), "new@t.ru");
    }

    @Test
    void checkUserNeedsActiveUserRightPasswordAndRole() throws Exception {
        User u = user("operator", PW);
        String l = u.getLogin();
        // A user with no role fails checkUser even with the right password.
        assertThat(us.checkUser(l, PW)).isTrue();
        assertThat(us.checkUser(l, "Wrong1234")).isFalse();
        assertThat(us.checkUser(user("none", PW).getLogin(), PW)).isFalse();
        assertThat(us.checkUser("nobody", PW)).isFalse();
        // checkUserCredentials also requires the named role.
        assertThat(us.checkUserCredentials(l, PW, "operator")).isTrue();
        assertThat(us.checkUserCredentials(l, PW, "admin")).isFalse();
        assertThat(us.checkUserCredentials(l, "Wrong1234", "operator")).isFalse();
        // blockUser toggles state. The first call sets active 0 and leaves attempt at 2. The
        // second reactivates the user and resets attempt to 0.
        u.setAttempt(2);
        users.save(u);
        us.blockUser(u.getId());
        assertThat(get(u)).extracting(User::getActive, User::getAttempt).containsExactly(0, 2);
        assertThat(us.checkUser(l, PW)).isFalse();
        us.blockUser(u.getId());
        assertThat(get(u)).extracting(User::getActive, User::getAttempt).containsExactly(1, 0);
        assertThat(us.checkUser(l, PW)).isTrue();
    }

    @Test
    void changePasswordRules() throws Exception {
        User u = user("admin", PW);
        String l = u.getLogin();
        // A wrong old password is reported before the new one is validated.
        assertThatThrownBy(() -> us.changePassword(l, "Wrong1234", NEW)).hasMessage("Логин или пароль указаны не верно!");
        assertThatThrownBy(() -> us.changePassword(l, PW, "short1")).hasMessage("Пароль должен содержать не менее 8 символов");
        assertThat(us.changePassword(l, PW, NEW)).isEqualTo("Пользователь '" + l + "' успешно изменил пароль");
        u = get(u);
        assertThat(u).extracting(User::getPassword, User::isPswdNeedChange).containsExactly(hashPassword(NEW), false);
        // pswdDate is set to now, within 60 seconds.
        assertThat(u.getPswdDate()).isCloseTo(new Timestamp(System.currentTimeMillis()), 60_000);
        assertThat(hist.existsByUserAndPassword(u, hashPassword(NEW))).isTrue();
        // A second change on the same day is refused.
        assertThatThrownBy(() -> us.changePassword(l, NEW, "An0therPass")).hasMessage("Пароль можно менять не чаще 1 раз в день");
        // Moving the date back 2 days gets past the daily rule, so PW is then rejected only
        // because it is in history.
        setDate(u, 2);
        assertThatThrownBy(() -> us.changePassword(l, NEW, PW)).hasMessage("Такой пароль ранее уже был использован");
    }

    @Test
    void listCheckExpireAndDelete() throws Exception {
        User u = user("operator", PW);
        assertThat(us.getUsers()).extracting(User::getLogin).contains(u.getLogin(), "admin");
        assertThat(us.getRoles()).extracting(Role::getName).contains("admin", "operator");
        assertThat(us.checkEmail(u.getEmail())).isTrue();
        assertThat(us.checkEmail("nobody@t.ru")).isFalse();
        // An unknown login counts as expired.
        assertThat(us.checkPasswordExpired("nobody")).isTrue();
        // 29 days is not expired and 31 days is, so the limit lies between them.
        setDate(u, 29);
        assertThat(us.checkPasswordExpired(u.getLogin())).isFalse();
        setDate(u, 31);
        assertThat(us.checkPasswordExpired(u.getLogin())).isTrue();
        us.deleteUser(u.getId());
        assertThat(us.getUser(u.getId())).isNull();
    }

    @Test
    void settingsReadFallBackAndSaveAllOrNothing() {
        // These checks expect CA_LEVEL 0 and OFFICERS_REQUIRED 2, the values restored in finally.
        assertThat(ss.getCaLevel()).isZero();
        assertThat(ss.getOfficersRequired()).isEqualTo(2);
        assertThat(ss.getSettingsExcludeByName("CA_LEVEL")).extracting(Setting::getName)
                .contains("LMK_ID").doesNotContain("CA_LEVEL");
        try {
            ss.saveSettings(List.of(new Setting("HSM_ADDRESS", "10.0.0.1")));
            assertThat(ss.getSettingValue("HSM_ADDRESS")).isEqualTo("10.0.0.1");
            // After a null value is saved, reading HSM_ADDRESS gives 127.0.0.1.
            ss.saveSettings(List.of(new Setting("HSM_ADDRESS", null)));
            assertThat(ss.getSettingValue("HSM_ADDRESS")).isEqualTo("127.0.0.1");
            // The batch fails on the nameless setting, and OFFICERS_REQUIRED stays 2, so the valid
            // first item is not kept either.
            assertThatThrownBy(() -> ss.saveSettings(List.of(new Setting("OFFICERS_REQUIRED", "5"), new Setting(null, "x"))));
            assertThat(ss.getOfficersRequired()).isEqualTo(2);
            // With the rows removed, both typed getters return null.
            settings.deleteAllById(List.of("CA_LEVEL", "OFFICERS_REQUIRED"));
            assertThat(ss.getCaLevel()).isNull();
            assertThat(ss.getOfficersRequired()).isNull();
        } finally {
            // Restores the values the other tests expect.
            ss.saveSettings(List.of(new Setting("HSM_ADDRESS", "127.0.0.1"), new Setting("CA_LEVEL", "0"), new Setting("OFFICERS_REQUIRED", "2")));
        }
    }
}
