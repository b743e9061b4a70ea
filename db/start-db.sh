#!/usr/bin/env bash
# Starts the project's own MariaDB (Debian's mariadb-server, installed when missing) on loopback,
# with its data in db/data and the port, database, user and password of db.properties.
# The tests' database charting_test is made beside it; a new database gets db/schema.sql.
set -e
cd "$(dirname "$0")/.."
props=src/main/resources/db.properties
url=$(sed -n 's/^url=//p' $props)
port=$(echo "$url" | sed -E 's#^[^/]*//[^:/]+:([0-9]+)/.*#\1#')
name=$(echo "$url" | sed -E 's#^[^/]*//[^/]+/([^?]+).*#\1#')
user=$(sed -n 's/^user=//p' $props)
password=$(sed -n 's/^password=//p' $props)
if [ ! -x /usr/sbin/mariadbd ]; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
data=$PWD/db/data
sock=$data/mysqld.sock
[ -d "$data/mysql" ] || mariadb-install-db --user=root --datadir="$data" >/dev/null
if ! mariadb-admin --socket="$sock" ping >/dev/null 2>&1; then
	/usr/sbin/mariadbd --user=root --datadir="$data" --socket="$sock" --pid-file="$data/mysqld.pid" \
		--log-error="$data/error.log" --bind-address=127.0.0.1 --port="$port" \
		--lower-case-table-names=1 --sql-mode=NO_ENGINE_SUBSTITUTION >/dev/null 2>&1 &
	for i in $(seq 60); do
		mariadb-admin --socket="$sock" ping >/dev/null 2>&1 && break
		sleep 1
	done
fi
for db in "$name" charting_test; do
	if ! mariadb --socket="$sock" -e "use \`$db\`" 2>/dev/null; then
		mariadb --socket="$sock" -e "create database \`$db\`;
			create user if not exists '$user'@'127.0.0.1' identified by '$password';
			grant all on *.* to '$user'@'127.0.0.1';"
		mariadb --socket="$sock" "$db" < db/schema.sql
	fi
done
