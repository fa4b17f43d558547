/*
 * Loads a keystore once at construction and then builds KeyPair objects from its entries by alias.
 * Any checked failure during loading or lookup is rethrown as IllegalStateException.
 */
package org.n52.security.common.crypto;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Reads key pairs from a keystore; failures are unchecked.
 */
public class KeystoreKeyPairProvider {
    private final KeyStore m_keyStore;

    public KeystoreKeyPairProvider(String keyStoreType, InputStream keyStore, char[] storePassword) {
        try {
            m_keyStore = KeyStore.getInstance(keyStoreType);
            // KeyStore.load with a null stream creates an empty keystore rather than failing.
            m_keyStore.load(keyStore, storePassword);
        } catch (Exception e) {
            throw new IllegalStateException("could not load keystore!", e);
        }
    }

    public KeyPair resolveByAlias(String alias, char[] keyPassword) {
        try {
            // getKey returns null for an unknown alias, so the result can hold nulls. A wrong key
            // password or an entry that is not an X.509 certificate ends in the wrapped exception
            // below.
            return new KeyPair((PrivateKey) m_keyStore.getKey(alias, keyPassword),
                               (X509Certificate) m_keyStore.getCertificate(alias));
        } catch (Exception e) {
            throw new IllegalStateException("could not read key <"+alias+"> from keystore!", e);
        }
    }
}
