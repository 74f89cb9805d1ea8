#!/bin/sh
# Stand-in for a JBoss server's bin/run.sh: runs the stand-in server process
# (stubs/src/java/stubs/server/StubServer), as run.sh starts the server.
DIRNAME=`dirname "$0"`
JAVA=java
"$JAVA" $JAVA_OPTS -cp "$DIRNAME/../../../../target/test-classes" stubs.server.StubServer jboss
