#!/usr/bin/env bash
# Starts the stand-ins (MongoDB, licence server, DMS) on loopback, then the capture server on port 9000.
# Ctrl-C stops everything.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q -f stubs/pom.xml compile dependency:build-classpath -Dmdep.outputFile="$PWD/stubs/target/classpath.txt"
CP="stubs/target/classes:$(cat stubs/target/classpath.txt)"
trap 'kill $(jobs -p) 2>/dev/null' EXIT
java -cp "$CP" mongo.MongoStub &
java -cp "$CP" licence.LicenceServer &
java -cp "$CP" dms.DmsStub &
mvn -B compile exec:exec
