#!/usr/bin/env bash
# Starts the project's database (bin/db.sh) and serves the web app with Jetty on http://localhost:8080/
set -euo pipefail
cd "$(dirname "$0")/.."
bin/db.sh
# the folders that parameters.xml (fileRootPath) and configuration.xml (CodePath) name
mkdir -p /tmp/eform/codes/assistance
exec mvn -B jetty:run "$@"
