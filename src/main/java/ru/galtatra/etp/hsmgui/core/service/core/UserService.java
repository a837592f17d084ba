/*
 * User management contract: lookup by id or login, email and credential checks, password change
 * and expiry check, listing, saving, deleting and blocking users, and listing roles.
 */
package ru.galtatra.etp.hsmgui.core.service.core;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import ru.galtatra.etp.hsmgui.core.entities.core.Role;
import ru.galtatra.etp.hsmgui.core.entities.core.User;
import ru.galtatra.etp.hsmgui.core.exception.PasswordVerificationException;

public interface UserService {

    User getUser(Long userId);

    User getUser(String userName);

    Boolean checkEmail(String email);

    Boolean checkUser(String login, String password) throws UnsupportedEncodingException, NoSuchAlgorithmException;

    Boolean checkUserCredentials(String login, String password, String role)
            throws UnsupportedEncodingException, NoSuchAlgorithmException;

    String changePassword(String username, String oldPassword, String newPassword) throws Exception;

    List<User> getUsers();

    /**
     * Declares PasswordVerificationException alongside the hashing exceptions, so a save may be
     * refused over the user's password.
     */
    void saveUser(User user) throws UnsupportedEncodingException, NoSuchAlgorithmException, PasswordVerificationException;

    void deleteUser(Long userId);

    void blockUser(Long userId);

    List<Role> getRoles();

    Boolean checkPasswordExpired(String login);
}
