#!/usr/bin/env bash
# Builds the stand-in host and the plugin, then starts the stand-in server in run/ with the
# plugin jar in run/plugins/. Console lines are read from stdin: ./start.sh < example.txt
set -e
cd "$(dirname "$0")"
mvn -q -f stubs install -DskipTests
mvn -q package -DskipTests
mkdir -p run/plugins
cp target/battleroyale-1.0.0.jar run/plugins/
cd run
exec java -jar ../stubs/target/standin-host-1.0.0-server.jar
