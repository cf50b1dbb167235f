#!/usr/bin/env bash
# Starts or stops what the online jobs need here: a private PostgreSQL 15 (+ PostGIS) cluster and the
# real parse-server from npm (server.js), both on 127.0.0.1 only. Run as root: bash server.sh start|stop,
# or bash server.sh run COMMAND...: starts them, runs the command, then stops them unless they were already up.
set -eu
here=$(cd "$(dirname "$0")" && pwd)
D=${HAPPYMALL_SERVER_DATA:-/tmp/happymall-server}
PGBIN=/usr/lib/postgresql/15/bin
pg() { runuser -u postgres -- "$PGBIN/$@"; }
sql() { PGOPTIONS=--client-min-messages=warning psql -h 127.0.0.1 -p 55432 -U postgres -qtA "$@"; }
case "${1:-start}" in
start)
	mkdir -p "$D/pg" && chown postgres:postgres "$D/pg"
	[ -f "$D/pg/data/PG_VERSION" ] || pg initdb -D "$D/pg/data" -U postgres --auth=trust -E UTF8 >/dev/null
	pg pg_ctl -D "$D/pg/data" status >/dev/null 2>&1 ||
		pg pg_ctl -D "$D/pg/data" -l "$D/pg/log.txt" -o "-p 55432 -k $D/pg -c listen_addresses=127.0.0.1" -w start >/dev/null
	[ "$(sql -c "select 1 from pg_database where datname='parse'")" = 1 ] || sql -c "create database parse"
	sql -d parse -c "create extension if not exists postgis"
	if ! curl -sf http://127.0.0.1:1337/parse/health >/dev/null; then
		(cd "$D" && { nohup node "$here/server.js" >"$D/parse.log" 2>&1 & echo $! >"$D/parse.pid"; })
	fi
	for _ in $(seq 90); do
		curl -sf http://127.0.0.1:1337/parse/health >/dev/null && exit 0
		sleep 1
	done
	echo "parse-server did not start:"; tail -30 "$D/parse.log"; exit 1
	;;
stop)
	[ -f "$D/parse.pid" ] && kill "$(cat "$D/parse.pid")" 2>/dev/null || true
	rm -f "$D/parse.pid"
	pg pg_ctl -D "$D/pg/data" -m fast -w stop >/dev/null 2>&1 || true
	;;
run)
	shift
	curl -sf http://127.0.0.1:1337/parse/health >/dev/null && exec "$@"
	trap 'bash "$here/server.sh" stop' EXIT
	bash "$here/server.sh" start
	"$@"
	;;
esac
