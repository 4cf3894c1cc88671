#!/usr/bin/env bash
# Builds the native matcher stand-ins into stubs/native/build (libfp_identifier.so,
# libpv_identifier.so), against the jni.h of the JDK that javac belongs to.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$here/build"
for lib in fp_identifier pv_identifier; do
    gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" \
        -o "$here/build/lib$lib.so" "$here/$lib.c"
done
