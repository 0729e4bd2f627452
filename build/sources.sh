#!/usr/bin/env bash
# Called by exec-maven-plugin (generate-sources): sources.sh BASEDIR BUILD_DIR "EXCLUDED"
# Copies src/main/java into BUILD_DIR/app-src, leaving out the files of the pom's <app.excluded> list
# (paths under src/main/java that do not compile yet), so that kotlinc and javac both skip them.
set -euo pipefail
BASE=$1 OUT=$2/app-src EXCLUDED=${3:-}
rm -rf "$OUT"; mkdir -p "$OUT"
cp -r "$BASE/src/main/java/." "$OUT/"
for f in $EXCLUDED; do rm -f "$OUT/$f"; done
