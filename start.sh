#!/usr/bin/env bash
# The start: builds the app, starts the SoundCloud stand-in on loopback and runs the app in its host,
# Robolectric (src/test/java/com/fenvinex/edmmusic/AppHost.java). Commands for the screen come on
# standard input (see README); without any, it prints the main screen and stops.
set -euo pipefail
cd "$(dirname "$0")"
port=${SOUNDCLOUD_PORT:-8765}
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt </dev/null
java -cp target/test-classes soundcloud.SoundCloudStub "$port" </dev/null &
trap 'kill $!' EXIT
java -Drobolectric.usePreinstrumentedJars=false -Dsoundcloud.api="http://localhost:$port" \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.fenvinex.edmmusic.AppHost
