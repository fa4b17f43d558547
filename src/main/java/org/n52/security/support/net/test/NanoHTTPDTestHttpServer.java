package org.n52.security.support.net.test;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.junit.Assert;
import org.n52.security.common.crypto.KeyPair;
import org.n52.security.common.crypto.KeyPairX509KeyManager;
import org.n52.security.common.crypto.KeyPairX509TrustManager;
import org.n52.security.common.crypto.KeystoreKeyPairProvider;

/**
 * A simple implementation of a http/s server bases on the nanoHTTPD class.
 *
 * This class can/should be used to test httpclients against a server or test
 * servers by validating the request and existance of assertion definitions for
 * a given request.
 *
 * If assertion definitions are found for a path this class creates a dummy 200
 * response with empty body or the additinal content definitions of the
 * assertion definitions for this path. Additionally all assertion definitions
 * which are configured to verify an request will be validated. All registered
 * errors on the asserition definitions will be reported.
 *
 * If no definition is declared for a path the result will be a 404 'Not Found'.
 */
public class NanoHTTPDTestHttpServer implements TestHttpServer {
    /**
     * The port is fixed at construction; the server binds to it only on start().
     */
    private int m_port;
    private NanoHTTPD m_nanoHTTPD;
    private SSLContext m_sslContext;

    private List<NanoHTTPDAssertionDefinition> m_assertions = new ArrayList<NanoHTTPDAssertionDefinition>();
    private KeyPair m_serverKeyPair, m_clientKeyPair;

    /**
     * @return
     *         the default KeyPair for this server.
     */
    public static KeyPair getDefaultKeyPair() {
        // The same password opens the keystore and the key entry under the alias "localhost".
        char[] pw = "changeit".toCharArray();
        String keyStoreLocation = "/org/n52/security/support/net/test/.keystore";
        KeystoreKeyPairProvider provider = new KeystoreKeyPairProvider(
                                                                       "JKS",
                                                                       NanoHTTPDTestHttpServer.class.getResourceAsStream(keyStoreLocation),
                                                                       pw);
                
        return provider.resolveByAlias("localhost", pw);
    }

    /**
     * Creates a {@link SSLContext} with the given trusted {@link KeyPair} and
     * credential {@link KeyPair}.
     *
     * @param trusted
     *                     The trusted key pair or null if no trust managers should be used.
     * @param credential
     *                     the own key pair or null if no key managers should be used.
     * @return
     *         the configured ssl context.
     */
    private static SSLContext createSSLContext(KeyPair trusted, KeyPair credential) {
        try {
            // Empty arrays rather than null, because SSLContext.init falls back to the default
            // managers when given null.
            KeyManager[] kms = credential == null ?
                                       new KeyManager[0] :
                                       new KeyManager[] { new KeyPairX509KeyManager(credential)};
            TrustManager[] tms = trusted == null ?
                                         new TrustManager[0] :
                                         new TrustManager[] { new KeyPairX509TrustManager(trusted)};

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(kms, tms, new SecureRandom());
            return sslContext;
        } catch (Exception e) {
            // Any checked crypto or keystore failure becomes unchecked, so callers need no throws
            // clause.
            throw new IllegalStateException("can't create ssl socket!", e);
        }
    }

    @Override
    public TestHttpServer start() {
        // Plain HTTP: no SSL context and no client authentication.
        return start(null, false);
    }

    @Override
    public TestHttpServer start(KeyPair server, KeyPair client) {
        this.m_serverKeyPair = server;
        this.m_clientKeyPair = client;
        // The arguments are swapped on purpose: the server presents its own key pair and trusts
        // only the client key pair. Client authentication is required only when a client key pair
        // is given.
        return start(createSSLContext(client, server), client != null);
    }

    @Override
    public KeyPair getSSLServerKeyPair() {
        // Falls back to the bundled default key pair when start(KeyPair, KeyPair) was never called
        // with one.
        return m_serverKeyPair != null ? m_serverKeyPair : getDefaultKeyPair();
    }

    @Override
    public KeyPair getSSLClientKeyPair() {
        return m_clientKeyPair;
    }

    @Override
    public SSLSocketFactory getClientSocketFactory() {
        // This is the mirror of the server context: it trusts the server key pair and presents the
        // client key pair, or no key when there is none.
        return createSSLContext(getSSLServerKeyPair(), getSSLClientKeyPair()).getSocketFactory();
    }

    /**
     * Starts the test http server. Creates a nanoHTTPD instance with a response
     * processor which verifies the assertions.
     *
     * @param ssl
     *                                         the ssl context or null for plain http.
     * @param clientAuthenticationRequired
     *                                         Indicates if the client key should be validated by the server.
     * @return
     *         this server.
     */
    private TestHttpServer start(SSLContext ssl, boolean clientAuthenticationRequired) {
        // Only one running instance at a time; stop() clears this field so the server can be
        // started again.
        if (m_nanoHTTPD != null) {
            throw new IllegalStateException("server allready started!");
        }

        try {
            // getServerURL() chooses https over http from whether this context is null.
            this.m_sslContext = ssl;
            
            
            m_nanoHTTPD = new NanoHTTPD(ssl,
                                        clientAuthenticationRequired,
                                        m_port, null,
                                        new NanoHTTPD.ResponseProcessor() {

                @Override
                public NanoHTTPD.Response serve(String uri,
                                      String method,
                                      Properties header,
                                      Properties params) {


                    Collection<NanoHTTPDAssertionDefinition> assertions = findForPath(uri);
                    NanoHTTPDAssertionDefinition responseAssertion = null;
                    boolean expectionVerified = false;

                    for (NanoHTTPDAssertionDefinition assertion : assertions) {
                        // The non-short-circuit |= runs verifyExpectations on every matching
                        // definition, so each one records the request. A || would skip the later
                        // ones once one had matched.
                        expectionVerified |= assertion.verifyExpectations(uri, method, header, params);
                        if (assertion.canRespond()) {
                            // When several definitions can respond, the last one registered wins.
                            responseAssertion = assertion;
                        }
                    }

                    // Answers 404 when nothing matches the path, or when definitions match but
                    // none verified the request and none can respond, for example a request number
                    // that differs. The 404 path adds a new definition through onPath, so ok()
                    // later reports the illegal path.
                    if (!assertions.isEmpty() &&
                        (expectionVerified || responseAssertion != null)) {

                        if (responseAssertion != null) {
                            return responseAssertion.createResponse(uri, method, header, params);
                        } else {
                            // A null stream gives a 200 with an empty body.
                            return new NanoHTTPD.Response("200 OK", "text/plain;charset=UTF-8", (InputStream)null);
                        }
                    } else {
                         // do this to register the illegal path error
                        ((NanoHTTPDAssertionDefinition) onPath(uri)).registerIllegalPathError();
                        return new NanoHTTPD.Response("404 Not Found", "text/plain;charset=UTF-8", "no assertion definiton registered at this path or does not match the request count");
                    }
                }
            });
        } catch (IOException e) {
            throw new IllegalStateException("Server for port <"+this.m_port+"> could not be started!", e);
        }

        return this;
    }

    /**
     * Stops the server if started.
     */
    @Override
    public TestHttpServer stop() {
        // Calling stop() again, or before start(), does nothing.
        if (m_nanoHTTPD != null) {
            m_nanoHTTPD.stop();
            m_nanoHTTPD = null;
        }
        return this;
    }

    protected NanoHTTPDTestHttpServer(int port) {
        this.m_port = port;
    }

    @Override
    public String getServerURL() {
        return "http"+ (m_sslContext != null ? "s" : "")+"://localhost:" + getServerPort();
    }

    @Override
    public String getServerURL(String subPath) {
        return getServerURL()+subPath;
    }

    @Override
    public int getServerPort() {
        return this.m_port;
    }

    @Override
    public AssertionDefinition onPath(String path) {
        // An index of -1 applies the definition to every request on the path.
        NanoHTTPDAssertionDefinition spec = new NanoHTTPDAssertionDefinition(path, -1);
        m_assertions.add(spec);
        return spec;
    }

    @Override
    public AssertionDefinition onPathAndRequest(String path, int index) {
        // The request index is zero-based, as documented on the interface.
        NanoHTTPDAssertionDefinition spec = new NanoHTTPDAssertionDefinition(path, index);
        m_assertions.add(spec);
        return spec;
    }

    @Override
    public TestHttpServer clearPath(String path) {
        // Removes every definition whose matches() accepts the path, which need not be the exact
        // registered string.
        Collection< NanoHTTPDAssertionDefinition > matchingAssertions = findForPath(path);
        m_assertions.removeAll(matchingAssertions);
        return this;
    }

    @Override
    public TestHttpServer clear() {
        m_assertions.clear();
        return this;
    }

    /**
     * Find all registered assertion definition for a path.
     *
     * @param path
     *                 The path to find registered assertion definition for.
     * @return
     *         A collection of all assertions definitions for a given path.
     */
    private Collection<NanoHTTPDAssertionDefinition> findForPath(String path) {
        Collection< NanoHTTPDAssertionDefinition > matchingAssertions = new ArrayList<NanoHTTPDAssertionDefinition>();

        for (NanoHTTPDAssertionDefinition assertion : m_assertions) {
            if (assertion.matches(path)) {
                matchingAssertions.add(assertion);
            }
        }
        return matchingAssertions;
    }

    @Override
    public void ok(String failMsg) {
        // Null becomes empty so the length check below still detects appended errors.
        failMsg = failMsg == null ? "" : failMsg;
        final StringBuilder errorMsg = new StringBuilder(1024);
        errorMsg.append(failMsg);

        int counter = 0;
        for (NanoHTTPDAssertionDefinition assertion : m_assertions) {
            List<Throwable> errors = assertion.getErrors();
            if (errors.isEmpty()) { continue; }
            for (Throwable e : errors) {
                // The counter numbers errors across all definitions, starting at 1.
                errorMsg.append("\n>>> SERVER SIDE ASSERTION (").append(++counter).append(")").append("' Path: '").append(assertion.getPath()).append("'\n");
                // This adapter writes the stack trace straight into errorMsg; flush and close have
                // nothing to release.
                e.printStackTrace(new PrintWriter(new Writer() {

                    @Override
                    public void write(char[] cbuf, int off, int len) throws IOException {
                        errorMsg.append(cbuf,off,len);
                    }

                    @Override
                    public void flush() throws IOException {}

                    @Override
                    public void close() throws IOException {}
                }));
            }
        }

        // Fails only when something was appended after failMsg. For example, with failMsg "x"
        // (length 1) and no errors, the length stays 1 and the test passes.
        if (errorMsg.length() > failMsg.length()) {
            Assert.fail(errorMsg.toString());
        }
    }

}
