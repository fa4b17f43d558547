package org.n52.security.support.net.test;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.n52.security.common.util.StringUtils;

/**
 * The HTTP engine of {@link NanoHTTPDTestHttpServer}: a server of the org.nanohttpd package that
 * hands each request to a {@link ResponseProcessor} as plain properties. It is serving once
 * constructed.
 */
public class NanoHTTPD extends fi.iki.elonen.NanoHTTPD {

    /**
     * Answers one request. The uri has no query string; a header is one String entry; a parameter
     * given once is a String, one given several times a List of its values; a request body is
     * offered under the {@link AssertionDefinition.Validator} body keys.
     */
    public interface ResponseProcessor {
        public Response serve(String uri, String method, Properties header, Properties params);
    }

    private final ResponseProcessor m_processor;

    /**
     * @param ssl
     *                     the ssl context or null for plain http.
     * @param clientAuthenticationRequired
     *                     Indicates if a ssl client has to present a certificate.
     * @param hostname
     *                     the host name to bind or null for every local address.
     * @throws IOException
     *                     if the server could not be started, e.g. the port is in use.
     */
    public NanoHTTPD(final SSLContext ssl, final boolean clientAuthenticationRequired, int port, String hostname, ResponseProcessor processor) throws IOException {
        // The superclass only records host and port. The socket opens in start() below, so the
        // socket factory must be set before that.
        super(hostname, port);
        m_processor = processor;
        if (ssl != null) {
            // makeSecure() would turn client authentication off, so the socket is made here.
            setServerSocketFactory(new ServerSocketFactory() {

                @Override
                public ServerSocket create() throws IOException {
                    SSLServerSocket socket = (SSLServerSocket) ssl.getServerSocketFactory().createServerSocket();
                    // With true, a client that presents no certificate fails the handshake. With
                    // false, no certificate is requested.
                    socket.setNeedClientAuth(clientAuthenticationRequired);
                    return socket;
                }
            });
        }
        // Because the server starts inside the constructor, a busy port throws IOException before
        // any instance exists.
        start();
    }

    @Override
    public fi.iki.elonen.NanoHTTPD.Response serve(IHTTPSession session) {
        Map<String, String> headers = session.getHeaders();
        Properties header = new Properties();
        // The lookups below use lower-case names, as NanoHTTPD stores header names.
        header.putAll(headers);
        // NanoHTTPD adds the client address as headers that the client did not send.
        header.remove("remote-addr");
        header.remove("http-client-ip");

        String contentType = headers.get("content-type");
        String length = headers.get("content-length");
        // Only content-length bytes are read, so a request without it, such as a chunked one, has
        // an empty body. A non-numeric length throws NumberFormatException.
        byte[] body = new byte[length == null ? 0 : Integer.parseInt(length.trim())];
        String text;
        try {
            // readFully blocks until the declared length arrives and throws EOFException if the
            // stream ends early.
            new DataInputStream(session.getInputStream()).readFully(body);
            String charset = StringUtils.getCharsetFromContentType(contentType);
            // The body is decoded with the content type's charset, or UTF-8 if none is given. An
            // unknown charset name is an IOException and is reported as an unreadable body.
            text = new String(body, charset == null ? "UTF-8" : charset);
        } catch (IOException e) {
            throw new IllegalStateException("could not read the request body!", e);
        }

        // The query parameters, followed by the fields of a form body as NanoHTTPD itself adds them.
        Map<String, List<String>> values = session.getParameters();
        if (contentType != null && contentType.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
            for (Map.Entry<String, List<String>> field : decodeParameters(text.trim()).entrySet()) {
                if (values.containsKey(field.getKey())) {
                    // A name given in both the query and the form keeps both values, query first.
                    // For example, "/form?q=1" with body "q=2&z=3" gives q=[1, 2] and z=3.
                    values.get(field.getKey()).addAll(field.getValue());
                } else {
                    values.put(field.getKey(), field.getValue());
                }
            }
        }
        Properties params = new Properties();
        for (Map.Entry<String, List<String>> value : values.entrySet()) {
            // A single value is stored as a String, several values as their List.
            params.put(value.getKey(), value.getValue().size() == 1 ? value.getValue().get(0) : value.getValue());
        }
        // For an empty body, validators find neither body key.
        if (body.length > 0) {
            params.put(AssertionDefinition.Validator.PARAM_BODY_STRING, text);
            params.put(AssertionDefinition.Validator.PARAM_BODY_BYTES, body);
        }
        // The method is the upper-case enum name, for example "POST".
        return m_processor.serve(session.getUri(), session.getMethod().name(), header, params);
    }

    /**
     * A reply with a whole status line such as "404 Not Found"; null data is an empty body.
     */
    public static class Response extends fi.iki.elonen.NanoHTTPD.Response {
        private final Map<String, String[]> m_headerValues = new HashMap<String, String[]>();

        /**
         * A null stream is sent with length 0 and no chunking.
         */
        public Response(final String status, String mimeType, InputStream data) {
            // A stream is sent chunked, since its length is not known beforehand.
            super(new IStatus() {

                @Override
                public String getDescription() {
                    return status;
                }

                @Override
                public int getRequestStatus() {
                    // The status must start with a three-digit code: "404 Not Found" gives 404.
                    // Anything shorter or non-numeric throws.
                    return Integer.parseInt(status.substring(0, 3));
                }
            }, mimeType, data, data == null ? 0 : -1);
        }

        public Response(String status, String mimeType, String text) {
            this(status, mimeType, new StringContent(text).asStream(mimeType));
        }

        /**
         * Adds the headers; a header with several values is sent once per value, and getHeader
         * reads them joined.
         */
        public void addHeader(Map<String, String[]> headers) {
            for (Map.Entry<String, String[]> header : headers.entrySet()) {
                m_headerValues.put(header.getKey(), header.getValue());
                addHeader(header.getKey(), String.join(", ", header.getValue()));
            }
        }

        @Override
        protected void printHeader(PrintWriter pw, String key, String value) {
            // Headers not added through the map form have no entry here and are printed once, as
            // given.
            String[] values = m_headerValues.get(key);
            for (String each : values == null ? new String[] { value } : values) {
                super.printHeader(pw, key, each);
            }
        }
    }
}
