-- Schema der Datenbank habbo, wie der Server sie abfragt

CREATE TABLE IF NOT EXISTS ipbans (
    id INT AUTO_INCREMENT PRIMARY KEY,
    banIP VARCHAR(45) NOT NULL,
    banReason VARCHAR(255) NOT NULL DEFAULT ''
);

-- Benutzername und Passwort werden beim Login genau (gross/klein) verglichen
CREATE TABLE IF NOT EXISTS users (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(50) NOT NULL UNIQUE,
    password VARCHAR(50) NOT NULL
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;
