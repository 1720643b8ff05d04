#!/usr/bin/env bash
# Starts the runner (the host's stand-in) on seed data and a script of user actions: ./run.sh DATA.json SCRIPT.txt
set -e
ROOT="$(cd "$(dirname "$0")" && pwd)"
CP="$ROOT/target/runner.classpath"
if [ ! -f "$CP" ] || [ -n "$(find "$ROOT" -path '*/target' -prune -o -newer "$CP" \( -name '*.java' -o -name '*.json' -o -name pom.xml \) -print | head -1)" ]; then
    mkdir -p "$ROOT/target"
    (cd "$ROOT" && mvn -B -q -DskipTests compile dependency:build-classpath -pl 001_ict -am -Dmdep.outputFile="$CP")
fi
MODULES="$ROOT/stubs/target/classes:$ROOT/002_ict/target/classes:$ROOT/003_opplugin/target/classes:$ROOT/001_ict/target/classes"
exec java -cp "$MODULES:$(cat "$CP")" kd.bos.stub.Runner "$@"
