-- Schema for the SQL Server job run through the stand-in (stubs/): SQLSDBConnection reads and writes blobs.
CREATE TABLE documents (
	id int AUTO_INCREMENT PRIMARY KEY,
	name varchar(255) NOT NULL,
	format varchar(16),
	content LONGBLOB,
	output LONGBLOB
);

-- documents still waiting for OCR: a saved output takes a document off the list
CREATE VIEW ocr_document AS SELECT * FROM documents WHERE output IS NULL;
