#!/usr/bin/env bash
# Starts the local stand-ins for the app's backend (NOT the real services) on a freshly seeded
# database: PostgreSQL 15 on 127.0.0.1:54329 (run as the postgres user, data under $NORVENEX_RUN),
# the Supabase stand-in (supabase.js) on 127.0.0.1:54321 and the payment stand-in (payment.js) on
# 127.0.0.1:54330. Logs and pid files go to $NORVENEX_RUN (default /tmp/norvenex-stubs).
# Running it again restarts everything on a fresh database. stop.sh stops it all.
set -euo pipefail
cd "$(dirname "$0")"
RUN=${NORVENEX_RUN:-/tmp/norvenex-stubs}
PGBIN=/usr/lib/postgresql/15/bin
export PGHOST=127.0.0.1 PGPORT=54329 PGUSER=postgres PGDATABASE=norvenex
export STORAGE_DIR="$RUN/storage"

bash ./stop.sh >/dev/null 2>&1 || true

if [ ! -x "$PGBIN/postgres" ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql-15 postgresql-contrib >/dev/null
fi
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }

mkdir -p "$RUN/pg"
[ "$(id -u)" = 0 ] && chown postgres "$RUN/pg"
if [ ! -s "$RUN/pg/data/PG_VERSION" ]; then
  rm -rf "$RUN/pg/data"
  as_pg "$PGBIN/initdb" -D "$RUN/pg/data" -U postgres -A trust -E UTF8 --no-locale >"$RUN/initdb.log"
fi
as_pg "$PGBIN/pg_ctl" -D "$RUN/pg/data" status >/dev/null 2>&1 || rm -f "$RUN/pg/data/postmaster.pid"
as_pg "$PGBIN/pg_ctl" -D "$RUN/pg/data" -l "$RUN/pg/postgres.log" -w -t 60 \
  -o "-p $PGPORT -c listen_addresses=127.0.0.1 -c unix_socket_directories=''" start >/dev/null
PGOPTIONS="-c client_min_messages=warning" "$PGBIN/psql" -q -v ON_ERROR_STOP=1 -d postgres -c 'DROP DATABASE IF EXISTS norvenex WITH (FORCE)' -c 'CREATE DATABASE norvenex'

[ -d node_modules/pg ] || npm ci --no-audit --no-fund --loglevel=error
rm -rf "$STORAGE_DIR"
for s in supabase payment; do
  nohup node "$s.js" >"$RUN/$s.log" 2>&1 &
  echo $! >"$RUN/$s.pid"
done

# Ready when both answer (the Supabase stand-in loads schema and seed before it listens)
for i in $(seq 1 120); do
  if curl -sf http://127.0.0.1:54321/health >/dev/null && curl -sf http://127.0.0.1:54330/ >/dev/null; then
    echo "stand-ins up: supabase http://127.0.0.1:54321, payment http://127.0.0.1:54330, postgres 127.0.0.1:54329 (logs in $RUN)"
    exit 0
  fi
  for s in supabase payment; do
    if ! kill -0 "$(cat "$RUN/$s.pid")" 2>/dev/null; then echo "$s stand-in died:" >&2; tail -20 "$RUN/$s.log" >&2; exit 1; fi
  done
  sleep 0.5
done
echo "stand-ins did not answer in time" >&2
tail -20 "$RUN/supabase.log" "$RUN/payment.log" >&2
exit 1
