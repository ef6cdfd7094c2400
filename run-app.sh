#!/usr/bin/env bash
# Starts the app as a program (Robolectric, no emulator): an interactive prompt on stdin
# (see RunApp.kt). Usage: ./run-app.sh   (or APP_CMDS='tree;click Click me;quit' ./run-app.sh)
set -euo pipefail
cd "$(dirname "$0")"
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test.classpath -Dmdep.includeScope=test -Dmdep.includeTypes=jar </dev/null   # else mvn eats our stdin
exec java -Drobolectric.usePreinstrumentedJars=false -cp "target/test-classes:target/classes:$(cat target/test.classpath)" app.ixverix.mmiz5qvufvyvoj1ikgcrp.RunApp
