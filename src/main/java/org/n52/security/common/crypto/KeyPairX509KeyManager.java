/*
 * Acts as a JSSE key manager that knows a single alias and hands out the wrapped key pair whenever
 * the requested key type equals the private key's algorithm name. Client and server lookups share
 * the same matching, so one instance can serve either side of a TLS handshake. Any other alias or
 * key type yields null, which JSSE reads as no key available.
 */
package org.n52.security.common.crypto;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

/**
 * Offers exactly one key pair, on the server and on the client side, for the key type of its key.
 */
public class KeyPairX509KeyManager implements X509KeyManager {
    private static final String ALIAS = "keypair";
    private final KeyPair m_keyPair;

    public KeyPairX509KeyManager(KeyPair keyPair) {
        m_keyPair = keyPair;
    }

    /**
     * Compares each requested type with the algorithm name of the private key, such as "RSA"; the
     * first match returns the one alias. No match, or an empty array, returns null.
     */
    private String aliasFor(String... keyTypes) {
        for (String keyType : keyTypes) {
            if (m_keyPair.getPrivateKey().getAlgorithm().equals(keyType)) {
                return ALIAS;
            }
        }
        return null;
    }

    /**
     * The list form simply wraps the single-alias answer, so it is either a one-element array or
     * null.
     */
    private String[] aliasesFor(String keyType) {
        return aliasFor(keyType) == null ? null : new String[] { ALIAS };
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return aliasesFor(keyType);
    }

    @Override
    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
        return aliasFor(keyTypes);
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return aliasesFor(keyType);
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return aliasFor(keyType);
    }

    /**
     * Only the fixed alias resolves; any other alias, including null, gets null, and the chain
     * always holds just the one certificate.
     */
    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        return ALIAS.equals(alias) ? new X509Certificate[] { m_keyPair.getCertificate() } : null;
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        return ALIAS.equals(alias) ? m_keyPair.getPrivateKey() : null;
    }
}
