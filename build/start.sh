#!/usr/bin/env bash
# The start command: builds, then runs the app in Robolectric with the backend stand-in on 127.0.0.1.
# Type commands at the prompt (tap ID|TEXT, type ID TEXT, back, screen, quit); the screen is printed after each,
# and drawn to app/target/screen.png.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test < /dev/null
ALL="$HOME/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2"
exec java --add-opens java.base/java.util=ALL-UNNAMED --add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.base/java.util.concurrent=ALL-UNNAMED --add-opens java.base/java.net=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Drobolectric.offline=true -Drobolectric.dependency.dir="$ALL" \
  -Dscreen.out=app/target/screen.png -Dphone.data=app/target/phone-data -Djdk.net.hosts.file=app/target/tls/hosts \
  -Djavax.net.ssl.trustStore=app/target/tls/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit \
  -cp "app/target/test-classes:app/target/classes:$(cat app/target/cp.txt)" com.galmevex.stubs.StartKt
