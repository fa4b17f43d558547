/*
 * Supplies fixed text as a response body stream, encoding it with the charset named in the
 * requested content type, or otherwise with the default charset chosen at construction.
 */
package org.n52.security.support.net.test;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.n52.security.common.util.StringInputStream;
import org.n52.security.common.util.StringUtils;

public class StringContent implements AssertionDefinition.Content {
    private String content;
    private String defaultCharset;

    public StringContent(String content) {
        this(content, null);
    }

    public StringContent(String content, String charset) {
        this.content = content == null ? "" : content;
        // A null or empty charset falls back to UTF-8, so asStream always has an encoding to use.
        defaultCharset = charset == null || charset.isEmpty() ? "UTF-8" : charset;
    }

    @Override
    public InputStream asStream(String mimeType) {
        String charset = StringUtils.getCharsetFromContentType(mimeType);
        charset = charset == null ? defaultCharset : charset;
        try {
            return new StringInputStream(this.content, charset);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("unknown encoding: "+e);
        }
    }

}
