#!/bin/sh
# Builds the stand-ins for the outside matching libraries (interfacelib.c and interfaceMaxFlow.c,
# see their heads) with gcc against the JDK's JNI headers, and installs them at the default paths
# that the distances and set kernels load with System.load. Needs gcc and write access to / (root).
set -e
cd "$(dirname "$0")"
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
out=$(mktemp -d)
for lib in interfacelib interfaceMaxFlow; do
	gcc -O2 -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" -o "$out/$lib.so" "$lib.c"
done
for dir in /user/u4/jdoe/blossom_iv/MATCH /net/warehouse/soft/weka/rel_weka/blossom_iv/MATCH; do
	mkdir -p "$dir" && cp "$out/interfacelib.so" "$dir/"
done
for dir in /net/warehouse/soft/weka/rel_weka/MatchingsFairSurjections-Distances \
		/net/warehouse/soft/weka/rel_weka/MatchingsFairSurjections; do
	mkdir -p "$dir" && cp "$out/interfaceMaxFlow.so" "$dir/"
done
rm -rf "$out"
