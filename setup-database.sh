#!/usr/bin/env bash
# Installs PostgreSQL when it is missing, starts it, creates the database TESTDATA, lets
# DatabaseConnection's user in with its password and loads the schema. Safe to run twice.
set -euo pipefail
cd "$(dirname "$0")"

if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
service postgresql start
for i in $(seq 30); do
	pg_isready -q -h localhost && break
	sleep 1
done

source=src/main/java/cz/cuni/cbrecommender/database/DatabaseConnection.java
user=$(sed -n 's/.*DB_USER = "\(.*\)";/\1/p' $source)
password=$(sed -n 's/.*DB_PASSWORD = "\(.*\)";/\1/p' $source)
as_postgres="runuser -u postgres -- psql -v ON_ERROR_STOP=1 -q"

echo "ALTER ROLE :\"user\" PASSWORD :'password';" | $as_postgres -v user="$user" -v password="$password"
if ! $as_postgres -tAc "SELECT 1 FROM pg_database WHERE datname = 'TESTDATA'" | grep -q 1; then
	$as_postgres -c 'CREATE DATABASE "TESTDATA"'
fi
$as_postgres -d TESTDATA < src/main/resources/schema.sql
