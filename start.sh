#!/usr/bin/env bash
# Builds the MIDlet jar and opens it in MicroEmulator's window, with the slovnik.php stand-in
# (stubs/SlovnikServer.java) as the emulator's HTTP proxy on port ${PORT:-8080}.
set -e
cd "$(dirname "$0")"
mvn -q -B -DskipTests package dependency:copy -Dartifact=org.microemu:microemulator:2.0.4 -DoutputDirectory=target
PORT=${PORT:-8080}
java stubs/SlovnikServer.java "$PORT" &
trap 'kill $!' EXIT
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -jar target/microemulator-2.0.4.jar \
	--appclasspath target/slovnik.jar --propertiesjad target/classes/META-INF/MANIFEST.MF MyMIDlet
