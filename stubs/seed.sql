-- Seed of the stand-in SOLRERO SQL endpoint: one time-series table, and SLEEP(ms) to make a query run long.
CREATE TABLE readings (ts TIMESTAMP NOT NULL, site VARCHAR(40) NOT NULL, reading DOUBLE PRECISION);
INSERT INTO readings VALUES
    ('2026-03-01 12:00:00', 'north', 20.5),
    ('2026-03-01 12:00:00', 'south', 18.0),
    ('2026-03-01 12:05:00', 'north', 21.0),
    ('2026-03-01 12:05:00', 'south', NULL),
    ('2026-03-01 12:10:00', 'north', 21.5),
    ('2026-03-01 12:10:00', 'it''s', 19.25);
CREATE ALIAS SLEEP FOR 'java.lang.Thread.sleep(long)';
