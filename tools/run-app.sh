#!/usr/bin/env bash
# The README's start command: brings up the stand-ins, launches MainActivity under Robolectric (the
# Android host here) and prints what the first screen shows.
set -u
cd "$(dirname "$0")/.."
bash stubs/start.sh || { bash stubs/stop.sh; exit 1; }
mvn -B -q test -Dtest=AppStartTest -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=true
status=$?
bash stubs/stop.sh
exit $status
