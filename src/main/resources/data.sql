INSERT INTO setting (name, setting_value) SELECT 'HSM_ADDRESS', '127.0.0.1' WHERE NOT EXISTS (SELECT 1 FROM setting WHERE name = 'HSM_ADDRESS');
INSERT INTO setting (name, setting_value) SELECT 'HSM_PORT', '1500' WHERE NOT EXISTS (SELECT 1 FROM setting WHERE name = 'HSM_PORT');
INSERT INTO setting (name, setting_value) SELECT 'LMK_ID', '0' WHERE NOT EXISTS (SELECT 1 FROM setting WHERE name = 'LMK_ID');
INSERT INTO setting (name, setting_value) SELECT 'CA_LEVEL', '0' WHERE NOT EXISTS (SELECT 1 FROM setting WHERE name = 'CA_LEVEL');
INSERT INTO setting (name, setting_value) SELECT 'OFFICERS_REQUIRED', '2' WHERE NOT EXISTS (SELECT 1 FROM setting WHERE name = 'OFFICERS_REQUIRED');

INSERT INTO role (name) SELECT 'admin' WHERE NOT EXISTS (SELECT 1 FROM role WHERE name = 'admin');
INSERT INTO role (name) SELECT 'operator' WHERE NOT EXISTS (SELECT 1 FROM role WHERE name = 'operator');

-- initial password Admin1234 (SHA-256, hex); it must be changed at first login
INSERT INTO users (login, password, email, active, attempt, pswd_date, pswd_need_change)
    SELECT 'admin', '60fe74406e7f353ed979f350f2fbb6a2e8690a5fa7d1b0c32983d1d8b3f95f67', 'admin@localhost', 1, 0, CURRENT_TIMESTAMP, TRUE
    WHERE NOT EXISTS (SELECT 1 FROM users WHERE login = 'admin');
INSERT INTO users_roles (user_id, role_id)
    SELECT u.id, r.id FROM users u, role r
    WHERE u.login = 'admin' AND r.name = 'admin' AND NOT EXISTS (SELECT 1 FROM users_roles ur WHERE ur.user_id = u.id);
