-- Included by example.sql
INSERT INTO drives VALUES ('S0003', 'third drive');
UPDATE drives SET name = 'renamed drive' WHERE serial = 'S0001'
