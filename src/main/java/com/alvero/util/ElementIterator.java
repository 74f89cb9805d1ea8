/*
 * Walks the direct element children of a DOM element, optionally only those with one tag name, and
 * builds static helpers on that walk to fetch a required child or attribute and to serialize an
 * element's inner content. hasNext moves the shared position past nodes that do not match, and
 * next and count depend on it to stop on a match.
 */
package com.alvero.util;

import static com.alvero.util.Assertions.requireNonNull;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class ElementIterator {
    private final NodeList children;
    private final String tagName;
    /**
     * Index into children; hasNext moves it onto the next match and next moves it one past that
     * match.
     */
    private int position;

    public ElementIterator(Element parent) {
        this(parent, null);
    }

    public ElementIterator(Element parent, String tagName) {
        this.tagName = tagName;
        this.children = parent.getChildNodes();
        this.position = 0;
    }

    public boolean hasNext() {
        int size = children.getLength();
        // Skips text and other non-element nodes, and elements whose tag differs when a filter is
        // set; once on a match, repeated calls leave position unchanged.
        while (position < size) {
            Node node = children.item(position);
            if (node instanceof Element) {
                if (tagName == null || tagName.equals(((Element) node).getTagName())) {
                    return true;
                }
            }
            position++;
        }
        return false;
    }

    public Element next() {
        if (!hasNext()) {
            throw new IllegalStateException();
        } else {
            Element result = (Element) children.item(position);
            position++;
            return result;
        }
    }

    public int count() {
        // Counts only the matches from the current position onward and then restores position, so
        // after one next over three matches it returns 2 and iteration can still continue.
        int save = position;
        int count = 0;
        while (hasNext()) {
            next();
            count++;
        }
        position = save;
        return count;
    }

    /**
     * Only direct children are searched, and the first match wins; returns null when none exists.
     */
    public static Element findChild(Element parent, String childTag) {
        requireNonNull(parent);
        requireNonNull(childTag);
        ElementIterator it = new ElementIterator(parent, childTag);
        if (it.hasNext()) {
            return it.next();
        } else {
            return null;
        }
    }

    public static Element requireChild(Element parent, String childTag) {
        requireNonNull(parent);
        requireNonNull(childTag);
        Element child = findChild(parent, childTag);
        if (child != null) {
            return child;
        } else {
            throw new RuntimeException("'" + childTag + "' element required");
        }
    }

    public static String requireAttribute(Element element, String attribute) {
        requireNonNull(element);
        requireNonNull(attribute);
        Attr attr = element.getAttributeNode(attribute);
        if (attr != null) {
            // The value is trimmed, so surrounding spaces in the attribute are dropped.
            return attr.getValue().trim();
        } else {
            throw new RuntimeException("'" + attribute + "' attribute required");
        }
    }

    public static boolean getBooleanAttribute(Element element, String attribute) {
        String value = requireAttribute(element, attribute);
        // Only "true" in any letter case gives true; any other text gives false.
        return Boolean.valueOf(value);
    }

    /**
     * Writes the element's children rather than the element itself, so the result is its inner
     * XML.
     */
    public static String toXmlString(Element element) throws Exception {
        TransformerFactory transFactory = TransformerFactory.newInstance();
        Transformer transformer = transFactory.newTransformer();
        return serialize(element, transformer);
    }

    private static String serialize(Element node, Transformer transformer) throws Exception {
        StringWriter writer = new StringWriter();
        StreamResult streamResult = new StreamResult(writer);
        // Set before the loop so that no declaration is written in front of any child.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        NodeList children = node.getChildNodes();
        // Each child is written in order into the same writer, and the final trim removes leading
        // and trailing whitespace.
        for (int i = 0; i < children.getLength(); i++) {
            DOMSource domSource = new DOMSource(children.item(i));
            transformer.transform(domSource, streamResult);
            writer.flush();
        }
        return writer.toString().trim();
    }
}
