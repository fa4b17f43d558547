/*
 * Starts a stub HTTP server on a random port, registers an expectation and a canned reply for
 * /hello, calls it once over HttpURLConnection, and prints the status and body. The expectation
 * set on the path is only evaluated later, when ok is called, after the request has been made;
 * stop then shuts the server down.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.n52.security.support.net.test.AssertionDefinition;
import org.n52.security.support.net.test.TestHttpServer;
import org.n52.security.support.net.test.TestHttpServerFactory;

/**
 * Stands up a stub server, configures one path, sends one request to it and checks it.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        TestHttpServer server = TestHttpServerFactory.createForRandomPort().start();
        AssertionDefinition hello = server.onPath("/hello");
        hello.expect().method("GET").parameter("name", "world");
        hello.respondWith().status(200).contentType("text/plain;charset=UTF-8").content("Hello, world!");

        HttpURLConnection connection = (HttpURLConnection) new URL(server.getServerURL("/hello?name=world")).openConnection();
        System.out.println("status: " + connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // read returns -1 only at end of stream, so the loop copies the body in chunks of up
            // to 1024 bytes until the reply is exhausted.
            for (int read; (read = in.read(buffer)) > -1;) {
                body.write(buffer, 0, read);
            }
            System.out.println("body: " + body.toString("UTF-8"));
        }

        // ok throws an AssertionError that reports each failed check, as TestHttpServerTest
        // expects; here it returns normally because the one request matched.
        server.ok(null);
        server.stop();
    }
}
