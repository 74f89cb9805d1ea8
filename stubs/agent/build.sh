#!/bin/bash
# Builds the stand-in profiler agent (agent.c) with gcc.
#   stubs/agent/build.sh <output .so path>     e.g. target/stub-profiler/lib/libstubagent.so
set -e
out=${1:?usage: build.sh <output .so path>}
src="$(cd "$(dirname "$0")" && pwd)/agent.c"
if [ -z "$JAVA_HOME" ]; then
  JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
mkdir -p "$(dirname "$out")"
gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -o "$out" "$src"
