/*
 * Blocks until a TCP connection to the host and port of the learningmaterial.server URL succeeds.
 * It retries every 250 ms and rethrows the last connection error once 60 seconds have passed,
 * while a missing property fails at once.
 */
package com.britedor.learningmaterial;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

/**
 * Waits until the stand-in server (stubs/server) that the Maven run starts answers at the address
 * of the learningmaterial.server property.
 */
public final class ServerReady {

    public static void await() throws Exception {
        String server = System.getProperty("learningmaterial.server");
        if (server == null) throw new IllegalStateException("learningmaterial.server is not set (mvn test sets it)");
        URI uri = URI.create(server);
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            try (Socket socket = new Socket()) {
                // Only the connect matters, and try-with-resources closes the socket at once. The
                // URL must name its port: getPort gives -1 otherwise, the address constructor
                // throws, and the loop retries until the deadline.
                socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), 1000);
                return;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(250);
            }
        }
    }
}
