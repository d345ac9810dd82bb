#!/bin/sh
# Stops the stand-in for the portal's CouchDB server (for development and tests only) started by ./start.sh.
cd "$(dirname "$0")"
[ -f server.pid ] || { echo "not running (no server.pid)"; exit 0; }
PID="$(cat server.pid)"
kill "$PID" 2>/dev/null && echo "stopped (pid $PID)" || echo "not running (stale pid $PID)"
rm -f server.pid
