/*
 * Manages application users through the user, role and password-history repositories: looking
 * users up, checking email, logins and role credentials, creating and editing users, toggling
 * their block state, and changing and aging passwords. Passwords are stored as hashes made by
 * SecurityUtils and compared with SecurityUtils.checkHashedPassword. The hash stored for a new
 * user and after each password change is also written to the history repository, and
 * changePassword searches that history to refuse reuse. changePassword and saveUser are
 * transactional and write the user and the history row together.
 */
package ru.galtatra.etp.hsmgui.impl.service.core;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import ru.galtatra.etp.hsmgui.core.entities.core.PasswordHistoryEntity;
import ru.galtatra.etp.hsmgui.core.entities.core.Role;
import ru.galtatra.etp.hsmgui.core.entities.core.User;
import ru.galtatra.etp.hsmgui.core.exception.PasswordVerificationException;
import ru.galtatra.etp.hsmgui.core.repository.core.PasswordHistoryEntityRepository;
import ru.galtatra.etp.hsmgui.core.repository.core.RoleRepository;
import ru.galtatra.etp.hsmgui.core.repository.core.UserRepository;
import ru.galtatra.etp.hsmgui.core.security.utils.PasswordValidator;
import ru.galtatra.etp.hsmgui.core.security.utils.SecurityUtils;
import ru.galtatra.etp.hsmgui.core.service.core.UserService;

/**
 * Реализация {@link UserService}
 * 
 */
@Service
public class UserServiceImpl implements UserService {

	private static final Logger LOG = LoggerFactory.getLogger(UserServiceImpl.class);
	
	private UserRepository userRepository;
	private RoleRepository roleRepository;
	private PasswordHistoryEntityRepository pswdHistRepository;
	
	@Autowired
	public UserServiceImpl(UserRepository userRepository, RoleRepository roleRepository,
			PasswordHistoryEntityRepository pswdHistRepository
	) {
		this.userRepository = userRepository;
		this.roleRepository = roleRepository;
		this.pswdHistRepository = pswdHistRepository;
	}

	@Override
	public User getUser(Long userId) {
		// Returns null rather than an empty Optional when no user has this id.
		return userRepository.findById(userId).orElse(null);
	}

	@Override
	public User getUser(String userName) {
		return userRepository.findByLogin(userName);
	}

	@Override
	public Boolean checkEmail(String email) {
		// TRUE means some user already has this email.
		return (userRepository.findByEmail(email)!=null)?Boolean.TRUE:Boolean.FALSE;
	}

	@Override
	public Boolean checkUser(String login, String password)
			throws UnsupportedEncodingException, NoSuchAlgorithmException {
		User u = userRepository.findByLogin(login);
		// All four must hold: the user exists, the active flag is exactly 1, the password matches
		// the hash, and the role is admin or operator. A blocked user (active 0) fails even with
		// the right password.
		return (u!=null 
				&&(u.getActive()==1)
				&& SecurityUtils.checkHashedPassword(password, u.getPassword())
				&& (u.hasRole("admin") || u.hasRole("operator")));
	}

	@Override
	public Boolean checkUserCredentials(String login, String password, String role)
			throws UnsupportedEncodingException, NoSuchAlgorithmException {
		// Unlike checkUser, the active flag is not looked at here; only the password and the
		// requested role count.
		User u = userRepository.findByLogin(login);
		if (u == null) {
			return false;
		}
		if (SecurityUtils.checkHashedPassword(password, u.getPassword())) {
			return u.hasRole(role);
		} else {
			return false;
		}
	}

	@Override
	@Transactional
	public String changePassword(String username, String oldPassword, String newPassword) throws Exception {
		PasswordValidator pv = new PasswordValidator();
		// checkUser runs first, so a wrong old password short-circuits and validate is never
		// called; its error message then stays null and the generic login message at the else
		// branch is used.
		if (checkUser(username, oldPassword) && pv.validate(newPassword)) {
			User user = userRepository.findByLogin(username);
			// Hashed before the history check, because the history holds hashes, not plain
			// passwords.
			String newPswd = SecurityUtils.hashPassword(newPassword);
			// пароль нельзя менять чаще 1 раза в сутки, если смена не требуется принудительно
			if ((!user.isPswdNeedChange()) &&
					((System.currentTimeMillis()-user.getPswdDate().getTime())<=TimeUnit.DAYS.toMillis(1))) {
				// Example: if pswdDate was 10 hours ago and no forced change is pending, the age
				// is under 86,400,000 ms and the change is refused. When pswdNeedChange is true,
				// the age is ignored.
				String excMsg = "Пароль можно менять не чаще 1 раз в день";
				LOG.error(excMsg);
				throw new Exception(excMsg);
			}
			// проверяем на существование нового пароля в истории для данного пользователя
			if (pswdHistRepository.existsByUserAndPassword(user, newPswd)) {
				// Only this user's earlier hashes are compared, not other users'.
				String excMsg = "Такой пароль ранее уже был использован";
				LOG.error("Пользователь {} такой пароль ранее уже использовал", username);
				throw new Exception(excMsg);
			}
			LOG.info("Текущий пароль пользователя проверен успешно. Сохранение нового пароля...");
			user.setPassword(newPswd);
			// обновляем период действия пароля
			user.setPswdDate(new Timestamp(Calendar.getInstance().getTime().getTime()));
			// The new pswdDate restarts both the one-day limit above and the 30-day age in
			// checkPasswordExpired. Clearing the flag means another change within a day is
			// refused.
			user.setPswdNeedChange(false);
			String message;
			try {
				userRepository.save(user);
				// Called after setPassword and setPswdDate, so the history row gets the new hash
				// and the same date as the user.
				pswdHistRepository.saveAndFlush(createPswdHistEntity(user));
				message = String.format("Пользователь '%s' успешно изменил пароль", username);
			} catch (Exception e) {
				String excMsg = "Ошибка сохранения нового пароля пользователя в БД!";
				LOG.error(excMsg, e);
				// Any persistence failure is rethrown as a plain Exception that keeps the cause.
				throw new Exception(excMsg, e);
			}
			LOG.info(message);
			return message;
		} else {
			// The validator's message is used when it set one; otherwise the failure is reported
			// as a wrong login or old password.
			String msg = (pv.getErrorMsg() != null) ? pv.getErrorMsg() : "Логин или пароль указаны не верно!";
			LOG.error("Ошибка проверки нового пароля пользователя в БД! {}", msg);
			throw new Exception(msg);
		}
	}

	@Override
	public List<User> getUsers() {
		return userRepository.findAll();
	}

	@Override
	@Transactional
	public void saveUser(User user) throws UnsupportedEncodingException, NoSuchAlgorithmException, PasswordVerificationException {
		// A null id marks a new user. Only new users get their password validated, hashed and
		// flagged for a forced change.
		Boolean isNewUser = (user.getId()==null);
		PasswordValidator pv = new PasswordValidator();
		if (isNewUser) {
			user.setActive(1);
			user.setAttempt(0);
			if (!pv.validate(user.getPassword())) {
				LOG.error(String.format("Валидация сложности пароля не прошла. "
						+ "Сохранение пользователя '%s' в БД не возможно", user.getLogin()));
				throw new PasswordVerificationException(pv.getErrorMsg());
			} else {
				user.setPassword(SecurityUtils.hashPassword(user.getPassword()));
				user.setPswdNeedChange(true);
			}
		} else {
			Optional<User> existingUser = userRepository.findById(user.getId());
			// у существующего пользователя пароль здесь не меняется
			user.setPassword(existingUser.get().getPassword());
		}
		LOG.info(String.format("Сохранение пользователя '%s' в БД...", user.getLogin()));
		// The user is saved and flushed before the history row that references it is written.
		userRepository.saveAndFlush(user);
		if (isNewUser) {
			pswdHistRepository.save(createPswdHistEntity(user));
		}
		LOG.info("Ok");
	}

	@Override
	public void deleteUser(Long userId) {
		userRepository.deleteById(userId);
	}

	@Override
	public void blockUser(Long userId) {
		Optional<User> user = userRepository.findById(userId);
		if(user.isPresent()){
			User userEnity = user.get();
			// Attempts are set first because this reads the old active value. Active 0 becomes 1
			// with attempts reset to 0; any non-zero value becomes 0 with attempts kept. An
			// unknown id does nothing.
			userEnity.setAttempt((userEnity.getActive()==0)?0:userEnity.getAttempt());
			userEnity.setActive((userEnity.getActive()==0)?1:0);
			userRepository.save(userEnity);
		}
	}

	@Override
	public List<Role> getRoles() {
		return roleRepository.findAll();
	}

	@Override
	public Boolean checkPasswordExpired(String login) {
		User user = userRepository.findByLogin(login);
		if (user==null) {
			// An unknown login counts as expired.
			return true;
		}
		// Если дата изменения пароля старше 30 дней, пароль считается старым
		return ((System.currentTimeMillis()-user.getPswdDate().getTime())>TimeUnit.DAYS.toMillis(30));
	}

	/**
	 * Copies the user's current hash and pswdDate, so callers set both before calling.
	 */
	private PasswordHistoryEntity createPswdHistEntity(User user) {
		PasswordHistoryEntity phe = new PasswordHistoryEntity();
		phe.setUser(user);
		phe.setPassword(user.getPassword());
		phe.setCreateDate(user.getPswdDate());
		return phe;
	}
}
