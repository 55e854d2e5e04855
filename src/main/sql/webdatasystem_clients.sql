-- Customer database: SplashScreen_Activity checks Login and Password against table clients.
CREATE DATABASE IF NOT EXISTS webdatasystem_clients;
USE webdatasystem_clients;
CREATE TABLE IF NOT EXISTS clients (
    login VARCHAR(64) NOT NULL PRIMARY KEY,
    password VARCHAR(64) NOT NULL,
    bloque TINYINT NOT NULL DEFAULT 0
);
