#!/bin/sh
# Sets up the local PostgreSQL (Debian's package) that experimental.ExperimentPridaVik writes
# to: starts the server if it is down, gives the user postgres the password the code connects
# with on localhost, and creates the database esiti and its tables (esiti.sql). Run as root;
# running it again changes nothing.
set -e
cd "$(dirname "$0")"

pg_lsclusters -h | while read version cluster port status rest; do
	[ "$status" = online ] || pg_ctlcluster "$version" "$cluster" start
done

psql="runuser -u postgres -- psql -X -q -v ON_ERROR_STOP=1"
echo "ALTER USER postgres PASSWORD :'password';" | $psql -v password='<password>'
echo "SELECT 'CREATE DATABASE esiti' WHERE NOT EXISTS (SELECT FROM pg_database WHERE datname = 'esiti') \gexec" | $psql
$psql -d esiti < esiti.sql
