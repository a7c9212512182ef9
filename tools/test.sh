#!/usr/bin/env bash
# The README's test command: brings up the stand-ins on a freshly seeded database, builds and runs
# every test, then stops what it started. Exits non-zero when anything fails.
set -u
cd "$(dirname "$0")/.."
bash stubs/start.sh || { bash stubs/stop.sh; exit 1; }
mvn -B test "$@"
status=$?
bash stubs/stop.sh
exit $status
