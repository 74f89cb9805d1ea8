#!/bin/bash
# Stand-in for the profiler's installation: an install folder (target/stub-profiler) holding the
# stand-in agent library, and the IDE integration settings files the profiler writes for the IDE
# (~/.yjp/config/ide2024_3.txt, read by config.IdeConfig; ~/.yjp/ide-integration.config, read by
# ide.IdeIntegrationConfig of the 6.x launcher core; IDE_HOME=<dir> for another user home).
#   stubs/profiler.sh            install
#   stubs/profiler.sh --remove   remove the settings files
set -e
cd "$(dirname "$0")/.."
settings=${IDE_HOME:-$HOME}/.yjp/config/ide2024_3.txt
integration=${IDE_HOME:-$HOME}/.yjp/ide-integration.config
if [ "$1" = --remove ]; then rm -f "$settings" "$integration"; exit 0; fi
dir=$(pwd)/target/stub-profiler
stubs/agent/build.sh "$dir/lib/libstubagent.so"
case $(uname -m) in
  x86_64) arch=x86-64;; aarch64) arch=arm-64;; i?86) arch=x86-32;; *) arch=arm-32;;
esac
mkdir -p "$(dirname "$settings")"
printf 'agent-path.%s=%s\nplugin-ide=netbeans\nplugin-version=2024.3-b152\nprofiler-dir=%s\n' \
  "$arch" "$dir/lib/libstubagent.so" "$dir" > "$settings"
printf 'agent-path=%s\n' "$dir/lib/libstubagent.so" > "$integration"
echo "profiler installed in $dir; settings in $settings and $integration"
