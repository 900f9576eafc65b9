-- Example SQL file set: a block statement, inserts, a multi-line statement,
-- a nested include and a language-named include.
CREATE TABLE drives (
  serial VARCHAR(20) NOT NULL,
  name VARCHAR(40)
)

INSERT INTO drives VALUES ('S0001', 'first drive');
INSERT INTO drives
  VALUES ('S0002', 'second drive');
more.sql
items_{LANG}.sql
SELECT serial, name FROM drives ORDER BY serial;
