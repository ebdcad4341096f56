/*
 * Builds a message either from an XML DOM element or from a database cursor row, and fills the
 * inherited fields kvpId, message, timestamp, htmlContent and url. The node path reads each value
 * in its own try block. A missing or malformed attribute therefore leaves only that field at its
 * prior value, and the rest are still parsed.
 */
package de.norlalin.htd.android.lib.ausk;

import android.database.Cursor;

import de.norlalin.htd.android.lib.client.dao.BaseMessage;
import de.norlalin.htd.android.lib.util.DateFormatter;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The type Message.
 */
public class Message extends BaseMessage {

    /**
     * Instantiates a new Message.
     *
     * @param parsePoint the parse point
     */
    public Message(Node parsePoint) {
        this.parseNode(parsePoint);
    }

    /**
     * Instantiates a new Message.
     *
     * @param c the c
     */
    public Message(Cursor c) {
        super();
        // The cursor must already sit on a row that has the kvp, msg, dt, html_content and url
        // columns.
        this.kvpId = c.getInt(c.getColumnIndex("kvp"));
        this.message = c.getString(c.getColumnIndex("msg"));
        this.timestamp = c.getLong(c.getColumnIndex("dt"));
        this.htmlContent = c.getString(c.getColumnIndex("html_content"));
        this.url = c.getString(c.getColumnIndex("url"));
    }

    /**
     * Parse node.
     *
     * @param parsePoint the parse point
     */
    public void parseNode(Node parsePoint) {
        NamedNodeMap attr = parsePoint.getAttributes();
        try {
            // A missing attribute gives a null item, and the NullPointerException is swallowed, as
            // is a non-numeric value.
            kvpId = Integer.parseInt(attr.getNamedItem("kvp").getNodeValue());
        } catch (Exception e) {
        }
        try {
            // The timeStamp text is parsed and stored as milliseconds from the resulting calendar
            // value.
            timestamp = DateFormatter.parse(attr.getNamedItem("timeStamp").getNodeValue()).getTimeInMillis();
        } catch (Exception e) {
        }
        try {
            // The text comes from the element's first child node; an element without children
            // leaves message unchanged.
            message = parsePoint.getFirstChild().getNodeValue();
        } catch (Exception e) {
        }
        try {
            htmlContent = attr.getNamedItem("html").getNodeValue();
        } catch (Exception e) {
        }
        try {
            url = attr.getNamedItem("url").getNodeValue();
        } catch (Exception e) {
        }
    }
}
