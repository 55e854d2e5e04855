-- Sample customers: maison (direct mode), immeuble (server mode), bloque (blocked).
REPLACE INTO webdatasystem_clients.clients (login, password, bloque) VALUES
    ('maison', 'maison123', 0),
    ('immeuble', 'immeuble123', 0),
    ('bloque', 'bloque123', 1);
