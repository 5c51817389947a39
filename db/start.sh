#!/usr/bin/env bash
# Starts a private MariaDB server on localhost:3306 with its data in db/data,
# gives root the password that DataBaseConnection names and loads the schema.
# Run again while the server is up, it only loads the schema again.
set -e
cd "$(dirname "$0")"
data="$PWD/data"
client="--socket=$data/mariadb.sock -uroot"
if ! mariadb-admin $client ping >/dev/null 2>&1; then
	if [ ! -d "$data/mysql" ]; then
		mkdir -p "$data"
		mariadb-install-db --no-defaults --datadir="$data" --user="$(id -un)" \
			--auth-root-authentication-method=normal >"$data/mariadb.log" 2>&1
		fresh=1
	fi
	mariadbd --no-defaults --datadir="$data" --user="$(id -un)" --port=3306 \
		--bind-address=127.0.0.1 --socket="$data/mariadb.sock" \
		--pid-file="$data/mariadb.pid" --log-error="$data/mariadb.log" >>"$data/mariadb.log" 2>&1 &
	until mariadb-admin $client ping >/dev/null 2>&1; do kill -0 $!; sleep 1; done
	if [ -n "${fresh:-}" ]; then
		mariadb $client -e "ALTER USER root@localhost IDENTIFIED BY 'DB_PASSWORD'"
	fi
fi
mariadb $client -pDB_PASSWORD <situatie_scolara_4c4.sql
