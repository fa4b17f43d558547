/*
 * Runs real HTTP and HTTPS requests against stub servers to pin down their behaviour. Covered are
 * configured replies, per-request replies, wildcard paths, charsets, file-backed bodies, clearing
 * paths, restart, expectation checks, the failure report of ok, and client certificate
 * authentication. Each test starts m_server itself. The helpers at the bottom build connections,
 * send optional UTF-8 bodies and read replies, and the @After method stops both servers.
 */
package org.n52.security.support.net.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Test;
import org.n52.security.common.crypto.KeyPair;

public class TestHttpServerTest {
    /**
     * Created but not started; each test calls start with the mode it needs.
     */
    private TestHttpServer m_server = TestHttpServerFactory.createForRandomPort();
    /**
     * A second server, built with the bounds 9000 and 10000, that only the HTTPS test starts, to
     * have one server without client authentication.
     */
    private TestHttpServer m_other = TestHttpServerFactory.createForRandomPort(9000, 10000);

    /**
     * Also stops m_other in tests that never started it, so stop must accept a server that is not
     * running.
     */
    @After
    public void stopServers() {
        m_server.stop();
        m_other.stop();
    }

    @Test
    public void servesConfiguredReplies() throws IOException {
        m_server.start();
        // The two X-Values are sent as separate header lines, and the assertion below compares
        // them as a set, so their order does not matter.
        m_server.onPath("/reply").respondWith().status(201).contentType("text/xml").header("X-Values", "1", "2").content("<a/>");
        // An expectation without a reply still answers, with 200 and an empty body, as asserted
        // below.
        m_server.onPath("/expect").expect().method("GET");
        // Index 1 is the second call to /second. The first and third calls get 404, and only the
        // second gets the body.
        m_server.onPathAndRequest("/second", 1).respondWith().content("second");
        // The star must match a run of characters after "/a/", so "/a/b/c" hits this path while
        // "/ab" does not.
        m_server.onPath("/a/*").respondWith().content("wildcard");

        HttpURLConnection reply = request(m_server.getServerURL("/reply"), "GET", null, null);
        assertEquals(201, reply.getResponseCode());
        assertEquals("text/xml", reply.getContentType());
        assertEquals(new HashSet<String>(Arrays.asList("1", "2")), new HashSet<String>(reply.getHeaderFields().get("X-Values")));
        assertEquals("<a/>", text(reply));

        HttpURLConnection expect = request(m_server.getServerURL("/expect"), "GET", null, null);
        assertEquals(200, expect.getResponseCode());
        assertEquals("", text(expect));
        assertEquals(404, request(m_server.getServerURL("/unregistered"), "GET", null, null).getResponseCode());

        assertEquals(404, request(m_server.getServerURL("/second"), "GET", null, null).getResponseCode());
        assertEquals("second", text(request(m_server.getServerURL("/second"), "GET", null, null)));
        assertEquals(404, request(m_server.getServerURL("/second"), "GET", null, null).getResponseCode());

        assertEquals("wildcard", text(request(m_server.getServerURL("/a/b/c"), "GET", null, null)));
        assertEquals(404, request(m_server.getServerURL("/ab"), "GET", null, null).getResponseCode());

        // Starting a second server on a port that is already bound must fail with
        // IllegalStateException.
        try {
            TestHttpServerFactory.createForPort(m_server.getServerPort()).start();
            fail("a port in use must not start a second server");
        } catch (IllegalStateException expected) {
        }

        // After a restart the registered paths still answer.
        m_server.stop().start();
        assertEquals("<a/>", text(request(m_server.getServerURL("/reply"), "GET", null, null)));
    }

    @Test
    public void everyReplyKeepsItsCharsetAndFilesResolveFromTheClassPathRoot() throws IOException {
        m_server.start();
        // Encoded as ISO-8859-1, the single character becomes the one byte 0xe4, which the loop
        // compares raw instead of decoding as UTF-8.
        m_server.onPath("/latin").respondWith().contentType("text/plain;charset=ISO-8859-1").content("\u00e4");
        m_server.onPath("/absolute").respondWith().file("/org/n52/security/support/net/test/reply.txt", getClass());
        m_server.onPath("/relative").respondWith().file("reply.txt", getClass());

        // Two rounds check that a reply is not used up by the first request.
        for (int i = 0; i < 2; i++) {
            HttpURLConnection latin = request(m_server.getServerURL("/latin"), "GET", null, null);
            assertEquals("text/plain;charset=ISO-8859-1", latin.getContentType());
            assertArrayEquals(new byte[] { (byte) 0xe4 }, body(latin));
        }
        assertEquals("reply from a file\n", text(request(m_server.getServerURL("/absolute"), "GET", null, null)));
        assertEquals("reply from a file\n", text(request(m_server.getServerURL("/relative"), "GET", null, null)));
        m_server.ok(null);
    }

    @Test
    public void clearedPathsAnswerNotFound() throws IOException {
        m_server.start();
        m_server.onPath("/one").respondWith().content("one");
        m_server.onPath("/two/*").respondWith().content("two");

        // Clears only /one; the wildcard path keeps working until clear removes everything.
        m_server.clearPath("/one");
        assertEquals(404, request(m_server.getServerURL("/one"), "GET", null, null).getResponseCode());
        assertEquals("two", text(request(m_server.getServerURL("/two/x"), "GET", null, null)));

        m_server.clear();
        assertEquals(404, request(m_server.getServerURL("/two/x"), "GET", null, null).getResponseCode());
    }

    @Test
    public void okPassesWhenEveryCheckHolds() throws IOException {
        m_server.start();
        // The method is given in lower case yet matches the POST sent, and x-token matches the
        // X-Token request header. notHeader and notParameter pass because X-Absent is absent and x
        // is 1, not 2. The body is checked against expected.xml next to this class, and by the
        // custom validator through PARAM_BODY_STRING.
        m_server.onPath("/post").expect()
                .method("post")
                .header("x-token", "t")
                .notHeader("X-Absent", "1")
                .contentType("application/xml")
                .parameter("y", "a", "b")
                .notParameter("x", "2")
                .contentEqualsFile("expected.xml", getClass())
                .that(new AssertionDefinition.Validator() {

                    @Override
                    public void verify(String method, AssertionDefinition.KeyValueMap header, AssertionDefinition.KeyValueMap params) {
                        assertTrue(params.getAsString(PARAM_BODY_STRING).contains("<a/>"));
                    }
                });
        // For the form request below, q=1 from the query and q=2 from the body merge into the list
        // [1, 2], while z stays the single value 3.
        m_server.onPath("/form").expect().parameter("q", "1", "2").parameter("z", "3");
        m_server.onPath("/plain").expect().noParameters();

        // The header must be set before send opens the output stream, which is why this request is
        // built in two steps.
        HttpURLConnection post = connection(m_server.getServerURL("/post?x=1&y=a&y=b"));
        post.setRequestProperty("X-Token", "t");
        send(post, "POST", "application/xml", "<?xml version='1.0' encoding='UTF-8'?><root a='1' b='2'><a/></root>");
        assertEquals(200, post.getResponseCode());
        request(m_server.getServerURL("/form?q=1"), "POST", "application/x-www-form-urlencoded", "q=2&z=3").getResponseCode();
        request(m_server.getServerURL("/plain"), "GET", null, null).getResponseCode();

        m_server.ok(null);
    }

    @Test
    public void okReportsEveryFailedCheckAndPath() throws IOException {
        m_server.start();
        m_server.onPath("/checked").expect()
                .method("PUT")
                .header("X-Missing", "1")
                .contentEqualsFile("/org/n52/security/support/net/test/reply.txt", getClass());
        m_server.onPath("/never");

        // The body differs from the file's "reply from a file\n" first at index 15, "r" against
        // "l" in the first row, which yields col:15 and row:0.
        request(m_server.getServerURL("/checked"), "POST", "text/plain", "reply from a fire\n").getResponseCode();
        request(m_server.getServerURL("/unregistered"), "GET", null, null).getResponseCode();

        try {
            m_server.ok("msg");
        } catch (AssertionError e) {
            String report = e.getMessage();
            assertTrue(report, report.startsWith("msg\n"));
            assertTrue(report, report.contains("expected method 'PUT' but found 'POST'"));
            assertTrue(report, report.contains("expect header 'X-Missing' with values '[1]'"));
            assertTrue(report, report.contains("but bytes at col:15 and row:0 differ!"));
            assertTrue(report, report.contains("path </never> was registered but never called!"));
            assertTrue(report, report.contains("path </unregistered> was called but no expectation or respond registered!"));
            assertTrue(report, report.contains("Path: '/checked'"));
            return;
        }
        fail("ok() must fail");
    }

    @Test
    public void servesHttpsWithOptionalClientAuthentication() throws IOException {
        KeyPair key = NanoHTTPDTestHttpServer.getDefaultKeyPair();
        // The second key makes m_server require a client certificate; m_other gets null and
        // accepts clients without one, as the assertions below expect.
        m_server.start(key, key);
        m_server.onPath("/secure").respondWith().content("secure");
        m_other.start(key, null);
        m_other.onPath("/secure").respondWith().content("no client key");
        assertTrue(m_server.getServerURL().startsWith("https://localhost:"));

        assertEquals("secure", text(secureRequest(m_server.getServerURL("/secure"), m_server.getClientSocketFactory())));
        SSLSocketFactory withoutClientKey = m_other.getClientSocketFactory();
        // The handshake refusal surfaces as an IOException, which SSLHandshakeException extends.
        try {
            secureRequest(m_server.getServerURL("/secure"), withoutClientKey).getResponseCode();
            fail("a client without a key must be refused");
        } catch (IOException expected) {
        }
        assertEquals("no client key", text(secureRequest(m_other.getServerURL("/secure"), withoutClientKey)));
    }

    /**
     * Only prepares the connection; nothing is sent until a response is read.
     */
    private static HttpURLConnection secureRequest(String url, SSLSocketFactory socketFactory) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) connection(url);
        connection.setSSLSocketFactory(socketFactory);
        return connection;
    }

    private static HttpURLConnection connection(String url) throws IOException {
        return (HttpURLConnection) new URL(url).openConnection();
    }

    private static HttpURLConnection request(String url, String method, String contentType, String content) throws IOException {
        return send(connection(url), method, contentType, content);
    }

    /**
     * Content-Type is set and a body written only when content is not null. For a request without
     * a body, nothing goes out until the response is requested.
     */
    private static HttpURLConnection send(HttpURLConnection connection, String method, String contentType, String content) throws IOException {
        connection.setRequestMethod(method);
        if (content != null) {
            connection.setRequestProperty("Content-Type", contentType);
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(content.getBytes(StandardCharsets.UTF_8));
            }
        }
        return connection;
    }

    private static byte[] body(HttpURLConnection connection) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[1024];
            for (int read; (read = in.read(buffer)) > -1;) {
                body.write(buffer, 0, read);
            }
        }
        return body.toByteArray();
    }

    /**
     * Always decodes as UTF-8, whatever charset the reply declares, which is why the ISO-8859-1
     * case compares raw bytes instead.
     */
    private static String text(HttpURLConnection connection) throws IOException {
        return new String(body(connection), StandardCharsets.UTF_8);
    }
}
