package org.n52.security.common.util;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

/**
 * An InputStream over the bytes of a text in a given charset.
 */
public class StringInputStream extends ByteArrayInputStream {

    public StringInputStream(String text, String charset) throws UnsupportedEncodingException {
        // The whole text is encoded at once, and an unknown charset name throws here.
        super(text.getBytes(charset));
    }
}
