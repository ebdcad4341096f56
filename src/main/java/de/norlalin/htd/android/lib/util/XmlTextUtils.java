package de.norlalin.htd.android.lib.util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Small helpers for the XML of requests and replies.
 */
public final class XmlTextUtils {

    /** The text content of a node, "" when it has none. */
    public static String getText(Node node) {
        String text = node.getTextContent();
        return text == null ? "" : text;
    }

    /** The text of the first element of that name below parent, "" when there is none. */
    public static String getText(Element parent, String name) {
        Node node = parent.getElementsByTagName(name).item(0);
        return node == null ? "" : getText(node);
    }

    /** {@code <name>content</name>}; content is taken as it is. */
    public static String createTag(String name, String content) {
        return "<" + name + ">" + content + "</" + name + ">";
    }
}
