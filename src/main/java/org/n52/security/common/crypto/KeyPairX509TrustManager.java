/*
 * Acts as a JSSE trust manager that accepts a peer only if it presents the certificate of the
 * wrapped key pair. Client and server checks use the same test, and that certificate is also
 * advertised as the only accepted issuer.
 */
package org.n52.security.common.crypto;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts exactly the certificate of one key pair, for clients and for servers.
 */
public class KeyPairX509TrustManager implements X509TrustManager {
    private final KeyPair m_keyPair;

    public KeyPairX509TrustManager(KeyPair keyPair) {
        m_keyPair = keyPair;
    }

    /**
     * Only the first, leaf, certificate is compared, using equals; the rest of the chain is not
     * looked at. A null or empty chain is rejected.
     */
    private void checkTrusted(X509Certificate[] chain) throws CertificateException {
        if (chain == null || chain.length == 0 || !m_keyPair.getCertificate().equals(chain[0])) {
            throw new CertificateException("certificate is not the trusted one!");
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        checkTrusted(chain);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        checkTrusted(chain);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[] { m_keyPair.getCertificate() };
    }
}
