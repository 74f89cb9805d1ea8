#!/bin/bash
# Run by the build (generate-test-resources): the stand-ins' parts that are not Java.
# - Ant's bridge.jar, which ships only inside the ant module's nbm (copied to target/stub-ide by
#   the build), where the IDE stand-in's InstalledFileLocator finds it: target/stub-ide/cluster
# - the stand-in agent library: target/stub-profiler/lib/libstubagent.so
set -e
cd "$(dirname "$0")/.."
mkdir -p target/stub-ide/cluster/ant/nblib
unzip -p target/stub-ide/ant-module.nbm netbeans/ant/nblib/bridge.jar > target/stub-ide/cluster/ant/nblib/bridge.jar
stubs/agent/build.sh target/stub-profiler/lib/libstubagent.so
