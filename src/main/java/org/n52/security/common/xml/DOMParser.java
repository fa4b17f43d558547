/*
 * Parses XML sources into DOM documents through one namespace-aware JAXP factory per instance, and
 * turns any parse or configuration failure into IllegalArgumentException.
 */
package org.n52.security.common.xml;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * A namespace-aware JAXP parser; a parse failure becomes an unchecked exception.
 */
public class DOMParser {
    private final DocumentBuilderFactory m_factory = DocumentBuilderFactory.newInstance();

    private DOMParser() {
        // Without this, parsed elements carry no namespace URIs.
        m_factory.setNamespaceAware(true);
    }

    public static DOMParser createNew() {
        return new DOMParser();
    }

    public Document parse(InputSource source) {
        try {
            // A fresh DocumentBuilder per call keeps parser state from being shared between
            // parses.
            return m_factory.newDocumentBuilder().parse(source);
        } catch (Exception e) {
            throw new IllegalArgumentException("could not parse xml!", e);
        }
    }
}
