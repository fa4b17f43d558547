/*
 * Holds a private key together with the X.509 certificate that belongs to it; both are fixed at
 * construction and read by the key and trust managers in this package.
 */
package org.n52.security.common.crypto;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A private key with its X.509 certificate.
 */
public class KeyPair {
    private final PrivateKey m_privateKey;
    private final X509Certificate m_certificate;

    public KeyPair(PrivateKey privateKey, X509Certificate certificate) {
        m_privateKey = privateKey;
        m_certificate = certificate;
    }

    public PrivateKey getPrivateKey() {
        return m_privateKey;
    }

    public X509Certificate getCertificate() {
        return m_certificate;
    }
}
