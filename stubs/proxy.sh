#!/bin/sh
# Starts the stand-in proxy (stubs/proxy/StandInProxy.java, not the real BungeeCord) in FOLDER
# (default target/proxy) with the freshly built plug-in jar in FOLDER/plugins; console lines come
# from standard input.
set -e
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "${1:-$root/target/proxy}/plugins"
dir=$(cd "${1:-$root/target/proxy}" && pwd)
cd "$root"
mvn -q -B package -DskipTests org.apache.maven.plugins:maven-dependency-plugin:3.8.1:build-classpath -Dmdep.outputFile=target/classpath.txt </dev/null >&2
cp target/Maintenance-1.0.jar "$dir/plugins/"
exec java -cp "target/test-classes:$(cat target/classpath.txt)" proxy.StandInProxy "$dir"
