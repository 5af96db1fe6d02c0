#!/bin/sh
# Starts the central server stand-in on 127.0.0.1 (default port 8765): sh stubs/central/run.sh [port]
cd "$(dirname "$0")/../.." || exit 1
H2=$(ls ~/.m2/repository/com/h2database/h2/2.3.232/h2-2.3.232.jar 2>/dev/null || ls ~/.m2/repository/com/h2database/h2/*/h2-*.jar | tail -1)
exec java -cp "$H2" stubs/central/CentralServer.java "${1:-8765}" stubs/central/seed.sql
