#!/usr/bin/env bash
# Starts the stand-in backend alone (stubs/, see StandInServer.kt) at BuildConfig.API_BASE_URL
# (or at the address given, e.g. stubs/run-server.sh http://127.0.0.1:9000). Ctrl-C stops it.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test.classpath -Dmdep.includeScope=test -Dmdep.includeTypes=jar </dev/null
exec java -cp "target/test-classes:target/classes:$(cat target/test.classpath)" app.ixverix.mmiz5qvufvyvoj1ikgcrp.stubs.StandInServer "$@"
