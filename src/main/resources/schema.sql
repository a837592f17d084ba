CREATE TABLE IF NOT EXISTS setting (
    name VARCHAR(255) PRIMARY KEY,
    setting_value VARCHAR
);

CREATE TABLE IF NOT EXISTS role (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) NOT NULL UNIQUE
);

CREATE TABLE IF NOT EXISTS users (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    login VARCHAR(255) NOT NULL UNIQUE,
    password VARCHAR(255),
    email VARCHAR(255),
    active INT NOT NULL DEFAULT 1,
    attempt INT NOT NULL DEFAULT 0,
    pswd_date TIMESTAMP,
    pswd_need_change BOOLEAN NOT NULL DEFAULT FALSE
);

CREATE TABLE IF NOT EXISTS users_roles (
    user_id BIGINT NOT NULL REFERENCES users (id) ON DELETE CASCADE,
    role_id BIGINT NOT NULL REFERENCES role (id) ON DELETE CASCADE,
    PRIMARY KEY (user_id, role_id)
);

CREATE TABLE IF NOT EXISTS password_history (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_id BIGINT REFERENCES users (id) ON DELETE CASCADE,
    password VARCHAR(255),
    create_date TIMESTAMP
);

CREATE TABLE IF NOT EXISTS certificate (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    parent_cert_id BIGINT,
    level INT NOT NULL DEFAULT 0,
    status INT NOT NULL DEFAULT 0,
    cn VARCHAR,
    department VARCHAR,
    company VARCHAR,
    city VARCHAR,
    country VARCHAR,
    email VARCHAR,
    serial_number VARCHAR,
    key_id VARCHAR,
    issuer_key_identifier VARCHAR,
    valid_from TIMESTAMP,
    expiry_date TIMESTAMP,
    creation_date TIMESTAMP,
    cert_data VARBINARY,
    private_key VARBINARY,
    key_algorithm VARCHAR(255),
    key_length INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS cert_request (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    cn VARCHAR,
    department VARCHAR,
    company VARCHAR,
    city VARCHAR,
    country VARCHAR,
    email VARCHAR,
    key_algorithm VARCHAR(255),
    key_length INT NOT NULL DEFAULT 0,
    key_id VARCHAR,
    private_key VARBINARY,
    request_data VARBINARY,
    parent_cert_id BIGINT,
    status INT NOT NULL DEFAULT 0,
    creation_date TIMESTAMP
);

CREATE TABLE IF NOT EXISTS crl (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    issuer_cert_id BIGINT,
    issuer_name VARCHAR,
    issuer_key_identifier VARCHAR,
    level INT NOT NULL DEFAULT 0,
    this_update TIMESTAMP,
    next_update TIMESTAMP,
    creation_date TIMESTAMP,
    crl_data VARBINARY
);

CREATE TABLE IF NOT EXISTS crl_entry (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    cert_id BIGINT,
    serial_number VARCHAR,
    revocation_date TIMESTAMP,
    revocation_reason INT NOT NULL DEFAULT 0,
    comment VARCHAR,
    crl_id BIGINT
);

CREATE TABLE IF NOT EXISTS key_storage (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_id BIGINT,
    des_key VARCHAR,
    kcv VARCHAR(255),
    dated TIMESTAMP
);

CREATE TABLE IF NOT EXISTS log_table (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_id BIGINT REFERENCES users (id) ON DELETE SET NULL,
    action VARCHAR(255),
    success BOOLEAN,
    dated TIMESTAMP,
    message VARCHAR,
    sign_message VARCHAR,
    signature VARCHAR,
    exported BOOLEAN NOT NULL DEFAULT FALSE
);

CREATE TABLE IF NOT EXISTS emv_certificate (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR,
    serial_number INT,
    type VARCHAR(255),
    device_sn VARCHAR,
    device_model VARCHAR,
    expiry_date TIMESTAMP,
    status INT NOT NULL DEFAULT 0,
    parent_cert_id BIGINT REFERENCES emv_certificate (id),
    private_key VARBINARY,
    public_key_modulus VARBINARY,
    cert_data VARBINARY,
    key_id VARCHAR
);
