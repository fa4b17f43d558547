package org.n52.security.support.net.test;

import javax.net.ssl.SSLSocketFactory;

import org.n52.security.common.crypto.KeyPair;

/**
 * A simple HTTP server stub to test http client code against a server.
 *
 * All oo methods can be chained. returns always the current instance.
 *
 * The http server do not interpret any http request processing stuff. There are
 * no headers/params parsed or similar but the server allows to check the path
 * (without query string, anker or scheme).<br/>
 * <br/>
 * Supports http and https by starting the server with
 * {@link #start(KeyPair, KeyPair)}.
 *
 * Use the
 * {@link #onPath(String)}
 * methods to declare the expected request path and return properties.
 *
 * For validate all expectations use
 * {@link #ok(String)}.
 * This method registers each registered error for all {@link AssertionDefinition}'s
 * and will fail the Junit test if errors occurs.
 *
 * @see AssertionDefinition
 */
public interface TestHttpServer {

    /**
     * Starts the server if not started.
     *
     */
    public abstract TestHttpServer start();

    /**
     * Stops the server if started. Does nothing if allready stopped.
     */
    public abstract TestHttpServer stop();

    /**
     * @return
     *         the server side key pair.
     */
    public abstract KeyPair getSSLServerKeyPair();

    /**
     * @return
     *         the certificate for the client connection or null if no client
     *         authentication is specified.
     */
    public abstract KeyPair getSSLClientKeyPair();

    /**
     * Starts the http server with ssl support.
     *
     * @param server
     *                     the server keypair which contains the private key of the server.
     * @param client
     *                     the client keypair (for incoming connections).
     * @return
     *         this server.
     */
    public abstract TestHttpServer start(KeyPair server, KeyPair client);

    /**
     * @return the current {@link SSLSocketFactory} to connect with this
     *         server.
     */
    public abstract SSLSocketFactory getClientSocketFactory();

    /**
     * @return
     *         the url to this server (no trailing slash)
     */
    public abstract String getServerURL();

    /**
     * Use
     * {@link TestHttpServer#getServerURL()}
     * with a given path appended.
     *
     * @param subPath
     *                    the path to append to this.
     * @return
     *         the current server url+subPath.
     */
    public abstract String getServerURL(String subPath);

    /**
     * @return
     *         the configured port of this server.
     */
    public abstract int getServerPort();

    /**
     * Registers an assertion definition with only a path definition without
     * query string (query, anker and so o is not supported. As default this
     * assertion expects an request on this path and returns a 200 with empty
     * content.
     *
     * @param path
     *                 registers a new assertion definition for the given path.
     * @return
     *         the registered assertion definition ready to configure the
     *         assertion definition.
     */
    public abstract AssertionDefinition onPath(String path);

    /**
     * Registers an assertion definition with only a path definition without
     * query string (query, anker and so on) is not supported. The assertion
     * will only be reported if the request for this path is exactly requestNo
     * for this instance.
     *
     * In case of a GET request for the root path which should be applied for
     * the second request. The path could be <code>/</code> with a request
     * count of <code>2</code> for checking the first page, second page and
     * response on 3rd request as <code>404 Page not Found</code>.
     *
     * Note: The first request count is identified with <code>0</code>.
     *
     * As default this assertion expects an request on this path and returns a
     * 200 with empty content.
     *
     * @param path
     *                     registers a new assertion definition for the given path.
     * @param requestNo
     *                     the request number which should be applied for this assertion
     *                     definition or -1 if always.
     * @return
     *         the registered assertion definition ready to configure the
     *         assertion definition.
     */
    public abstract AssertionDefinition onPathAndRequest(String path, int requestNo);

    /**
     * Removes all assertion definitions for a given path for this server.
     *
     * @param path
     *                 The path to clear all assertion definitions.
     * @return
     *         this server.
     */
    public abstract TestHttpServer clearPath(String path);

    /**
     * Removes all assertion definitions for this server.
     *
     * @return
     *         this server.
     */
    public abstract TestHttpServer clear();

    /**
     * This method should be called at the end of the test.
     *
     * Asserts all registered assertion definitions without error. If an error
     * occurs the test will fail. The provided failMsg will be appended as first
     * line. If failMsg is null the printed error message will start with the
     * first detailed assertion message.
     *
     * @param failMsg
     *                    a message which will be added on the first line of the error
     *                    report if the server report errors for at least one
     */
    public abstract void ok(String failMsg);

}
