/*
 * Stand-in for the servlet engine's XML node (not the real engine): the root element of a file,
 * parsed with the JDK's XML parser.
 */
package com.lanvebex.catjsystem;

import org.w3c.dom.Element;

import java.io.File;
import javax.xml.parsers.DocumentBuilderFactory;

public class CATXMLNode {

    private final Element _element;

    private CATXMLNode(Element element) {
        _element = element;
    }

    /**
     * Returns the root element of file, or null when the file is missing or cannot be parsed.
     */
    public static CATXMLNode createNode(File file) {
        if (file == null) {
            return null;
        }
        try {
            return new CATXMLNode(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                                  .parse(file).getDocumentElement());
        } catch (Exception e) {
            return null;
        }
    }

    public String getAttr(String name, String defaultValue) {
        return _element.hasAttribute(name) ? _element.getAttribute(name) : defaultValue;
    }
}
