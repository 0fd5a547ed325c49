#!/usr/bin/env bash
# Starts the local backend: PostgreSQL (creating the wakeme role and database on a new machine),
# the node packages from the lock file, then server.js in the background until it answers.
# stop.sh stops it again.
set -euo pipefail
cd "$(dirname "$0")"

service postgresql start >/dev/null
for _ in $(seq 30); do pg_isready -q -h 127.0.0.1 && break; sleep 1; done
if ! su postgres -c "psql -tAc \"SELECT 1 FROM pg_roles WHERE rolname='wakeme'\"" | grep -q 1; then
  su postgres -c "psql -q -c \"CREATE ROLE wakeme LOGIN PASSWORD 'wakeme'\""
fi
if ! su postgres -c "psql -tAc \"SELECT 1 FROM pg_database WHERE datname='wakeme'\"" | grep -q 1; then
  su postgres -c "createdb -O wakeme wakeme"
fi

[ -d node_modules/parse-server ] || npm ci --no-audit --no-fund --loglevel=error
if [ -f server.pid ] && kill -0 "$(cat server.pid)" 2>/dev/null; then
  echo "backend already running"
  exit 0
fi
nohup node server.js > server.log 2>&1 &
echo $! > server.pid
for _ in $(seq 60); do
  if curl -sf http://127.0.0.1:1337/parse/health >/dev/null; then
    echo "backend running on 127.0.0.1:1337"
    exit 0
  fi
  sleep 1
done
cat server.log >&2
exit 1
