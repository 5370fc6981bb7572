-- The tables experimental.ExperimentPridaVik writes its results to, in the database esiti:
-- one row per measure (precision, recall, f, accuracy, time) of a run on a split.
CREATE TABLE IF NOT EXISTS risultatiknn (
	classatt varchar NOT NULL,
	split integer NOT NULL,
	k integer NOT NULL,
	misura varchar NOT NULL,
	valore double precision
);

CREATE TABLE IF NOT EXISTS risultatismo (
	classatt varchar NOT NULL,
	split integer NOT NULL,
	misura varchar NOT NULL,
	valore double precision
);
