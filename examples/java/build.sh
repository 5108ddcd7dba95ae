#!/bin/sh
# Builds api.jar, app.jar and impl.jar from the sources here into OUT and runs jdeps on them
# into OUT/dots. Usage: build.sh OUT
set -e
src=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$1/classes/api" "$1/classes/app" "$1/classes/impl" "$1/dots"
cd "$1"
javac -d classes/api "$src/api/Plugin.java"
javac -cp classes/api -d classes/app "$src/app/Loader.java"
javac -cp classes/api -d classes/impl "$src"/impl/*.java
for jar in api app impl; do jar cf $jar.jar -C classes/$jar .; done
jdeps -verbose:class --dot-output dots -cp api.jar:impl.jar app.jar api.jar impl.jar
