package org.n52.security.support.net.test;

public final class TestHttpServerFactory {

    public static TestHttpServer createForRandomPort() {
        // The default range is 8000 inclusive to 9000 exclusive.
        return createForRandomPort(8000, 9000);
    }

    /**
     * Creates a new http server for a random port. Use the
     * {@link TestHttpServer#getServerPort()}
     * method to get the current port.
     *
     * @param minPort
     *                    the minimal port number.
     * @param maxPort
     *                    the maximum port number.
     * @return
     *         the new server.
     */
    public static TestHttpServer createForRandomPort(int minPort, int maxPort) {
        int port = calcRandomPort(minPort,maxPort);
        return createForPort(port);
    }

    /**
     * Creates a new http server for the given port. Use the
     * {@link TestHttpServer#getServerPort()}
     * method to get the current port.
     *
     * @param port
     *                 the port of the server.
     * @return
     *         the new server.
     */
    public static TestHttpServer createForPort(int port) {
        return new NanoHTTPDTestHttpServer(port);
    }

    private static int calcRandomPort(int minPort, int maxPort) {
        int range = maxPort - minPort;
        // Math.random() is in [0, 1), so the result lies in [minPort, maxPort - 1]. For example,
        // 8000 and 9000 give 8000 to 8999, and maxPort itself is never returned.
        return ((int) (minPort + range * Math.random()));
    }


}
