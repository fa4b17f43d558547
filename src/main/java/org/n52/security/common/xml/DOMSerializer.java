/*
 * Turns a DOM node into XML text by running JAXP's identity transformer into a string. Any
 * transformer failure is rethrown as IllegalStateException.
 */
package org.n52.security.common.xml;

import java.io.StringWriter;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/**
 * Writes a DOM node as XML text with JAXP.
 */
public class DOMSerializer {

    private DOMSerializer() {
    }

    public static DOMSerializer createNew() {
        return new DOMSerializer();
    }

    public String serializeToString(Node node) {
        StringWriter writer = new StringWriter();
        try {
            // newTransformer without a stylesheet copies the node unchanged. Its default output
            // properties keep the XML declaration.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(node), new StreamResult(writer));
        } catch (Exception e) {
            throw new IllegalStateException("could not serialize xml!", e);
        }
        // Reached only after a successful transform, so the writer holds the complete text.
        return writer.toString();
    }
}
