#!/usr/bin/env bash
# Starts the project's own MariaDB on 127.0.0.1:${DB_PORT:-3307} (data in .db/, lower_case_table_names=1,
# since the code spells some tables in several cases) and loads src/main/sql/schema.sql into the
# database `eform` when it does not exist yet. `bin/db.sh --reset` drops and reloads it.
set -euo pipefail
cd "$(dirname "$0")/.."
PORT=${DB_PORT:-3307}
DATA=${DB_DATA:-$PWD/.db}
SQL="mariadb --no-defaults -h127.0.0.1 -P$PORT -uroot"
if ! mariadb-admin --no-defaults -h127.0.0.1 -P"$PORT" -uroot ping >/dev/null 2>&1; then
  if [ ! -d "$DATA/mysql" ]; then
    mkdir -p "$DATA"
    mariadb-install-db --no-defaults --datadir="$DATA" --user=root --auth-root-authentication-method=normal \
      --lower-case-table-names=1 >"$DATA/install.log" 2>&1
  fi
  nohup mariadbd --no-defaults --datadir="$DATA" --port="$PORT" --bind-address=127.0.0.1 --socket="$DATA/mysqld.sock" \
    --pid-file="$DATA/mysqld.pid" --log-error="$DATA/error.log" --user=root --lower-case-table-names=1 \
    --character-set-server=utf8mb4 --collation-server=utf8mb4_general_ci --sql-mode=NO_ENGINE_SUBSTITUTION \
    >/dev/null 2>&1 &
  for i in $(seq 60); do
    mariadb-admin --no-defaults -h127.0.0.1 -P"$PORT" -uroot ping >/dev/null 2>&1 && break
    sleep 1
  done
fi
if [ "${1:-}" = "--reset" ] || ! $SQL -e "use eform" >/dev/null 2>&1; then
  $SQL -e "drop database if exists eform; create database eform default character set utf8mb4"
  [ -f src/main/sql/schema.sql ] && $SQL eform < src/main/sql/schema.sql
fi
echo "MariaDB ready on 127.0.0.1:$PORT, database eform"
