-- The tables that the servlets, the ratings and the algorithms read and write.
-- The <attribute>_rating tables are created by LocalRatingBasedAlg itself.

CREATE TABLE IF NOT EXISTS rc_users (
	id serial PRIMARY KEY,
	ip text,
	user_agent text
);

-- the shop's catalogue: the id is given by the shop
CREATE TABLE IF NOT EXISTS rc_objects (
	id integer PRIMARY KEY,
	name text,
	description text,
	genre_id integer,
	author_id integer,
	price integer,
	words_number integer,
	removed boolean
);

CREATE TABLE IF NOT EXISTS rc_objects_rating (
	id serial PRIMARY KEY,
	user_id integer,
	object_id integer,
	rating double precision,
	date timestamp
);

-- action_id: 1 time on page, 2 number of actions, 3 scrolling, 4 text copying,
-- 5 completed order, 6 opening from search
CREATE TABLE IF NOT EXISTS rc_implicit_feedback (
	id serial PRIMARY KEY,
	user_id integer,
	object_id integer,
	action_id integer,
	value double precision,
	session_id text,
	date timestamp
);

CREATE TABLE IF NOT EXISTS rc_recommended_objects (
	id serial PRIMARY KEY,
	user_id integer,
	object_id integer,
	possible_rating double precision
);
