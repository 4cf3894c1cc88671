-- Stand-in for the ACS database: MariaDB database `TC-DB-MAIN` with only the tables and columns
-- that the service's db.acs entities and queries read, and a little sample data.
-- Devices point at device stand-ins (stubs/device) on 127.0.0.1; templates match the sizes of the
-- native matcher stand-ins (stubs/native): fingerprint 384 bytes, palm vein 1024 bytes.
-- Keys are 8 bytes, least significant first: the full key is the card number shifted left by 8
-- with the Wiegand bit count (24 for W26, 32 for W34) in the low byte.
DROP DATABASE IF EXISTS `TC-DB-MAIN`;
CREATE DATABASE `TC-DB-MAIN` CHARACTER SET utf8mb4;
USE `TC-DB-MAIN`;

CREATE TABLE PARAMB (NAME VARCHAR(64) PRIMARY KEY, PARAMVALUE TEXT);
CREATE TABLE PARAMI (NAME VARCHAR(64) PRIMARY KEY, PARAMVALUE INT);

-- One access point a row, with up to two readers, A and B.
CREATE TABLE DEVICES (
    ID INT PRIMARY KEY,
    BIOA_TYPE VARCHAR(16), BIOA_IP VARCHAR(64), BIOA_PORT INT,
    BIOB_TYPE VARCHAR(16), BIOB_IP VARCHAR(64), BIOB_PORT INT
);

CREATE TABLE PERSONAL (
    ID INT PRIMARY KEY,
    NAME VARCHAR(200),
    CODEKEY BINARY(8),
    TYPE VARCHAR(16) NOT NULL DEFAULT 'EMP',
    STATUS VARCHAR(16) NOT NULL DEFAULT 'AVAILABLE'
);

CREATE TABLE PERSONAL_KEYS (ID INT PRIMARY KEY, EMP_ID INT NOT NULL, CODEKEY BINARY(8));

-- Access: employee EMP_ID may pass access point DEV_ID.
CREATE TABLE DEVBINDINGS (DEV_ID INT NOT NULL, EMP_ID INT NOT NULL, PRIMARY KEY (DEV_ID, EMP_ID));

CREATE TABLE BIO_TEMPLATES (ID INT PRIMARY KEY, EMP_ID INT NOT NULL, TYPE VARCHAR(16) NOT NULL, TEMPLATE BLOB NOT NULL);

INSERT INTO PARAMB VALUES ('BIOSMART_SERVER_IP', '127.0.0.1');
INSERT INTO PARAMI VALUES ('BIOSMART_SERVER_PORT', 3310);

-- Access point 1: a BIOSMART_4 (port 3401) and a BIOSMART_PV_WTC2 (port 3404);
-- access point 2: a BIOSMART_WTC2 (port 3403) and a BIOSMART_5 (port 3402).
INSERT INTO DEVICES VALUES
    (1, 'BS_FP', '127.0.0.1', 3401, 'BS_PV', '127.0.0.1', 3404),
    (2, 'BS_FP', '127.0.0.1', 3403, 'BS_FP', '127.0.0.1', 3402);

-- Cards: 1 -> 0x123456 W26, 2 -> 0x87654321 W34, 3 -> 0x0A0B0C W26.
INSERT INTO PERSONAL (ID, NAME, CODEKEY) VALUES
    (1, 'Ivanov Ivan Ivanovich', UNHEX('1856341200000000')),
    (2, 'Petrova Anna', UNHEX('2021436587000000')),
    (3, 'Sidorov Petr', UNHEX('180C0B0A00000000'));
-- A second card of employee 1: 0x654321 W26.
INSERT INTO PERSONAL_KEYS VALUES (11, 1, UNHEX('1821436500000000'));

INSERT INTO DEVBINDINGS VALUES (1, 1), (2, 1), (2, 2), (1, 3);

INSERT INTO BIO_TEMPLATES VALUES
    (101, 1, 'BS_FP', UNHEX(REPEAT('0102', 192))),
    (102, 1, 'BS_PV', UNHEX(REPEAT('A1A2A3A4', 256))),
    (103, 2, 'BS_FP', UNHEX(REPEAT('0304', 192)));
