#!/bin/sh
# Compiles the replacement servers (written for this project) into target/stubs-server and runs
# them on 127.0.0.1; the YouTube and places replacements read stubs/server/catalogue/.
# Usage: stubs/server/run.sh PORT [mw:WORD=URL ...] [MSISDN=EXTERNALDATA ...]
set -e
[ $# -ge 1 ] || { echo "Usage: $0 PORT [mw:WORD=URL ...] [MSISDN=EXTERNALDATA ...]" >&2; exit 2; }
root=$(cd "$(dirname "$0")/../.." && pwd)
out="$root/target/stubs-server"
mkdir -p "$out"
javac -d "$out" $(find "$root/stubs/server" -name '*.java')
exec java -Dobnezo.catalogue="$root/stubs/server/catalogue" -cp "$out" com.obnezo.stubs.server.ReplacementServer "$@"
