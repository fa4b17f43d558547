/*
 * Supplies a response body by opening a fresh stream on the URL at each call; the mime type is
 * ignored and open failures become IllegalStateException.
 */
package org.n52.security.support.net.test;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class URLContent implements AssertionDefinition.Content {
    private URL url;

    public URLContent(URL url) {
        this.url = url;
    }

    @Override
    public InputStream asStream(String mimeType) {
        try {
            return url.openStream();
        } catch (IOException ex) {
            throw new IllegalStateException("cound not open stream to url <"+url+">!", ex);
        }
    }

}
