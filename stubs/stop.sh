#!/usr/bin/env bash
# Stops what start.sh started: the Supabase and payment stand-ins (by their pid files) and the
# stand-ins' PostgreSQL server. Not the real services.
RUN=${NORVENEX_RUN:-/tmp/norvenex-stubs}
PGBIN=/usr/lib/postgresql/15/bin
for s in supabase payment; do
  f="$RUN/$s.pid"
  if [ -f "$f" ]; then
    pid=$(cat "$f")
    # only our own process (a pid file left from an earlier machine run may name another one)
    if grep -qa "$s.js" "/proc/$pid/cmdline" 2>/dev/null && kill "$pid" 2>/dev/null; then
      for i in $(seq 1 20); do kill -0 "$pid" 2>/dev/null || break; sleep 0.25; done
      kill -9 "$pid" 2>/dev/null
    fi
    rm -f "$f"
  fi
done
if [ -f "$RUN/pg/data/postmaster.pid" ]; then
  if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$PGBIN/pg_ctl" -D "$RUN/pg/data" -m fast -w stop >/dev/null
  else "$PGBIN/pg_ctl" -D "$RUN/pg/data" -m fast -w stop >/dev/null; fi
fi
exit 0
