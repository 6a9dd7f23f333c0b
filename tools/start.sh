#!/bin/sh
# Starts the app: builds it, starts the replacement server (stubs/server) on 127.0.0.1:8080, where
# the manifest's idtm_server_url points, and launches MainActivity under Robolectric
# (src/test/java/com/obnezo/app/start/AppLauncher.java), which prints the screen the app shows.
# The server stops when the launcher ends. Usage: sh tools/start.sh [--demo]
# --demo first signs up a demo user (and a friend who writes to her), so the app starts logged in.
set -eu
cd "$(dirname "$0")/.."
port=8080
log=target/start-server.log
mkdir -p target
demo=false
if [ "${1:-}" = "--demo" ]; then demo=true; fi

sh stubs/server/run.sh "$port" >"$log" 2>&1 &
server=$!
stop() {
  status=$?
  kill "$server" 2>/dev/null && wait "$server" 2>/dev/null || true
  exit "$status"
}
trap stop EXIT
trap 'exit 130' INT TERM

# run.sh compiles the server first; wait until it listens.
tries=0
until grep -q "Replacement servers on" "$log" 2>/dev/null; do
  if ! kill -0 "$server" 2>/dev/null || [ "$tries" -ge 600 ]; then
    echo "The replacement server did not start (is port $port free?):" >&2
    cat "$log" >&2
    exit 1
  fi
  tries=$((tries + 1))
  sleep 0.1
done
cat "$log"

# Builds the app and runs the launcher (surefire leaves it out of a plain "mvn test").
mvn -B -q test -Dtest=AppLauncher -Dobnezo.demo="$demo" -Dobnezo.serverlog="$PWD/$log"
