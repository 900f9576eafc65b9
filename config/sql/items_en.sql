-- Included by example.sql where the language is English
INSERT INTO drives VALUES ('S0004', 'english drive');
