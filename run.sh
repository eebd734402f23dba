#!/usr/bin/env bash
# Starts the reader in MicroEmulator's window: ./run.sh CARD [JVM options]
# CARD is the memory card folder (made when missing, with a first root c/); its subfolders are the
# JSR-75 roots. JVM options such as -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8080 follow it.
set -e
cd "$(dirname "$0")"
card=$(realpath -m "${1:-card}")
mkdir -p "$card/c"
home=$(mktemp -d)
mkdir -p "$home/.microemulator"
cat > "$home/.microemulator/config2.xml" <<XML
<config><extensions><extension><className>org.microemu.cldc.file.FileSystem</className>
<properties><property name="fsRoot" value="$card/"/></properties></extension></extensions></config>
XML
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java -Duser.home="$home" "${@:2}" -cp "target/classes:$(cat target/classpath.txt)" \
	org.microemu.app.Main --appclassloader system MIDlet1
