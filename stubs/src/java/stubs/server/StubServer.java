/*
 * Stand-in for an application server's process: started (by the stand-in server plug-in or by a
 * server's start script under stubs/servers) with the JVM options it is given, it says that it runs
 * and serves until its standard input ends.
 */
package stubs.server;

import java.io.IOException;

public final class StubServer {
    public static void main(String[] args) throws IOException {
        System.out.println("stub server " + args[0] + " running");
        // Unlike a real server, it opens no port and ends only when its standard input ends.
        while (System.in.read() != -1) {
            // serving
        }
        System.out.println("stub server " + args[0] + " stopped");
    }
}
