#!/bin/sh
# Starts the stand-in for the portal's CouchDB server (for development and tests only) in the background:
# installs node_modules if missing, runs `node server.js` on 127.0.0.1:${COUCH_PORT:-5984}, waits until GET /
# answers, and writes the process id to server.pid (output goes to server.log). Stop it with ./stop.sh.
set -e
cd "$(dirname "$0")"
PORT="${COUCH_PORT:-5984}"
if [ -f server.pid ] && kill -0 "$(cat server.pid)" 2>/dev/null; then
  echo "already running (pid $(cat server.pid))"
  exit 0
fi
[ -d node_modules ] || npm ci --no-audit --no-fund
COUCH_PORT="$PORT" nohup node server.js > server.log 2>&1 &
echo $! > server.pid
i=0
until curl -sf "http://127.0.0.1:$PORT/" > /dev/null 2>&1; do
  i=$((i + 1))
  if [ "$i" -gt 100 ] || ! kill -0 "$(cat server.pid)" 2>/dev/null; then
    echo "server did not start; see server.log" >&2
    cat server.log >&2
    exit 1
  fi
  sleep 0.1
done
echo "running on http://127.0.0.1:$PORT (pid $(cat server.pid))"
