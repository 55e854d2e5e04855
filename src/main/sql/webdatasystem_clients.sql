-- Customer database: SplashScreen_Activity checks Login and Password against table clients.
CREATE DATABASE IF NOT EXISTS webdatasystem_clients;
USE webdatasystem_clients;
CREATE TABLE IF NOT EXISTS clients (
    login VARCHAR(64) NOT NULL PRIMARY KEY,
    password VARCHAR(64) NOT NULL,
    bloque TINYINT NOT NULL DEFAULT 0
);
-- login and password compare byte for byte, in a new table and in one made before this line
ALTER TABLE clients CONVERT TO CHARACTER SET utf8mb4 COLLATE utf8mb4_bin;
