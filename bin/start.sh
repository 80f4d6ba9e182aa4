#!/usr/bin/env bash
# Starts the project's database (bin/db.sh) and serves the web app with Jetty on http://localhost:8080/
set -euo pipefail
cd "$(dirname "$0")/.."
bin/db.sh
# the folders that parameters.xml (fileRootPath) and configuration.xml (CodePath) name; the blank documents that
# the office control opens as a new document (OfficeManager reads them from <fileRootPath>/office/templateFile)
mkdir -p /tmp/eform/codes/assistance /tmp/eform/office/templateFile
cp -u src/main/webapp/temp/templateFile/* /tmp/eform/office/templateFile/
exec mvn -B jetty:run "$@"
