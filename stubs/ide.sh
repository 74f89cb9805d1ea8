#!/bin/bash
# Starts the IDE stand-in (stubs/src/java/stubs/ide/Ide.java), which stands in for the NetBeans IDE,
# with one plug-in generation loaded; commands are read from stdin (see Ide.java).
#   stubs/ide.sh <module manifest resource>      e.g. com/alvero/plugin/netbeans70/manifest.mf
#   XVFB=1 stubs/ide.sh ...                      under xvfb-run (windows: options, editor, screenshot)
#   REBUILD=1 stubs/ide.sh ...                   force the Maven build
#   IDE_HOME=<dir> stubs/ide.sh ...              another user home (settings, preferences, logs)
# The build prepares Ant's bridge.jar and the stand-in agent (stubs/prepare.sh).
set -e
cd "$(dirname "$0")/.."
module=${1:-$IDE_MODULE}
[ -n "$module" ] || { echo "usage: stubs/ide.sh <module manifest resource>" >&2; exit 2; }
work=target/stub-ide
mkdir -p "$work"

# build if needed: sources, resources or pom newer than the classpath file
if [ "$REBUILD" = 1 ] || [ ! -f "$work/cp.txt" ] || [ ! -f target/test-classes/stubs/ide/Ide.class ] \
   || [ -n "$(find pom.xml stubs/src src/main -newer "$work/cp.txt" -type f 2>/dev/null | head -1)" ]; then
  # (maven must not read the commands typed on stdin)
  mvn -B -q -DskipTests test-compile >&2 </dev/null
  mvn -B -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile="$work/cp.txt" >&2 </dev/null
  touch "$work/cp.txt"
  # what the NetBeans launcher opens on JDK 17, and javac's internals (the pom's ide.opens)
  mvn -B -q help:evaluate -Dexpression=ide.opens -DforceStdout </dev/null | sed "s/\x1b\[[0-9;]*m//g" > "$work/opens.txt"
fi

# The lean platform: without core/core-startup/bootstrap (they need the NetBeans launcher) and
# without the javaee-api 5 stub jar (it hides the real deployment API classes).
cp=$(tr ':' '\n' < "$work/cp.txt" \
     | grep -vE '/(org-netbeans-core-RELEASE|org-netbeans-core-startup|org-netbeans-bootstrap|javaee-api)[^/]*\.jar$' \
     | paste -sd:)

opens=$(cat "$work/opens.txt")

props="-Dnetbeans.user=$(pwd)/$work/userdir -Dide.cluster=$(pwd)/$work/cluster:$(pwd)/target/cluster ${IDE_HOME:+-Duser.home=$IDE_HOME}"
if [ "$XVFB" = 1 ]; then
  exec xvfb-run -a -s "-screen 0 1280x1024x24" java $opens $props -cp "target/classes:target/test-classes:$cp" stubs.ide.Ide "$module"
else
  exec java $opens $props -Djava.awt.headless=true -cp "target/classes:target/test-classes:$cp" stubs.ide.Ide "$module"
fi
