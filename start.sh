#!/usr/bin/env bash
# Starts the app on the TV box that Robolectric stands in for (src/test/java/com/privinor/host/TvBox.java),
# with the vendor's stand-in server. Usage: bash start.sh [WelcomLiveTV|liveActivity] [files for external storage...]
# Then type keys, one a line (or pipe a file of them): up down left right ok menu back 0-9, wait N, boot,
# yes, no, installed PKG, removed PKG, shot FILE.
set -e
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test >&2
# the box's netstat (stubs/bin) comes first
PATH="$PWD/stubs/bin:$PATH" exec java -Djdk.net.hosts.file=stubs/hosts -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/cp.txt)" \
  com.privinor.host.TvBox "$@"
