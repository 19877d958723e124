#!/usr/bin/env bash
# Builds the MIDlet suite and opens it in MicroEmulator, with the stand-in picture and ad
# server of stubs/ as the emulator's HTTP proxy (port $PORT, 8080 by default).
set -e
cd "$(dirname "$0")"
PORT=${PORT:-8080}
mvn -q -B package dependency:build-classpath -DskipTests -Dmdep.outputFile=target/classpath.txt
java stubs/PictureServer.java "$PORT" &
server=$!
trap 'kill $server' EXIT
until (exec 3<>/dev/tcp/127.0.0.1/"$PORT") 2>/dev/null; do sleep 0.2; done
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -cp "$(cat target/classpath.txt):stubs/device" \
	org.microemu.app.Main --device org/microemu/device/default/keys.xml target/koreagirl-1.0.0.jar
