#!/usr/bin/env bash
# Starts the game's server on this machine: PostgreSQL (creating the coup role and database when
# missing), then the Parse server on localhost:1337, and waits until it answers.
set -euo pipefail
cd "$(dirname "$0")"

url=http://localhost:1337/parse/health
if curl -sf "$url" >/dev/null 2>&1; then echo "parse server already running"; exit 0; fi

version=$(ls /etc/postgresql | sort -n | tail -1)
pg_ctlcluster "$version" main start 2>/dev/null || true
for i in $(seq 1 30); do su postgres -c "pg_isready -q" && break; sleep 1; done
su postgres -c "psql -tAc \"SELECT 1 FROM pg_roles WHERE rolname='coup'\"" | grep -q 1 ||
  su postgres -c "psql -qc \"CREATE ROLE coup LOGIN PASSWORD 'coup'\""
su postgres -c "psql -tAc \"SELECT 1 FROM pg_database WHERE datname='coup'\"" | grep -q 1 ||
  su postgres -c "createdb -O coup coup"

[ -d node_modules/parse-server ] || npm ci --no-audit --no-fund
mkdir -p data
rm -f data/mail.jsonl
setsid nohup node server.js > data/server.log 2>&1 < /dev/null &
for i in $(seq 1 120); do
  if curl -sf "$url" >/dev/null 2>&1; then echo "parse server up at http://localhost:1337/parse"; exit 0; fi
  sleep 1
done
echo "parse server did not start:"; cat data/server.log; exit 1
