#!/bin/sh
# Stand-in for a WebLogic domain's start script: runs the stand-in server process
# (stubs/src/java/stubs/server/StubServer) with the domain's JAVA_OPTIONS, as startWebLogic.sh
# starts the server.
DOMAIN_HOME=`cd "$(dirname "$0")" && pwd`
exec java ${JAVA_OPTIONS} -cp "${DOMAIN_HOME}/../../../target/test-classes" stubs.server.StubServer weblogic
