-- Schema used by PGSQLDBConnection; the view is the one named in ocr.xml.
CREATE EXTENSION IF NOT EXISTS lo;

CREATE TABLE documents (
	id serial PRIMARY KEY,
	name text NOT NULL,
	format text,
	content oid,
	output lo
);

-- documents still waiting for OCR: a saved output takes a document off the list
CREATE VIEW ocr_document AS SELECT * FROM documents WHERE output IS NULL;

CREATE TABLE worker (id serial PRIMARY KEY, administrator int);
INSERT INTO worker (administrator) VALUES (-2);

-- every connection of the server records a session
CREATE TABLE sessions (id serial PRIMARY KEY, program text, version text, worker_id int REFERENCES worker, started timestamp DEFAULT now());
CREATE FUNCTION session_add(text, text, int) RETURNS int LANGUAGE sql
	AS 'INSERT INTO sessions (program, version, worker_id) VALUES ($1, $2, $3) RETURNING id';

-- ocr_work: when the server last reported its work (PGSQLDBConnection.actualizeWorkTime)
CREATE TABLE global_setting (id serial PRIMARY KEY, ocr_work timestamp);
INSERT INTO global_setting DEFAULT VALUES;
