/*
 * Represents an inbox notice that can be built from an XML node, from plain values or from a
 * database row, and written back as ContentValues. The columns are title, msg, mdate and gelesen,
 * with mdate held as epoch milliseconds and gelesen as 1 or 0. Every read-state change goes at
 * once to DatabaseHelper.updateMessage. That includes the change each non-empty constructor makes,
 * so constructing a Message that way already calls into the database.
 */
package de.norlalin.htd.android.lib.dbobj;

import android.content.ContentValues;
import android.database.Cursor;

import de.norlalin.htd.android.lib.FragmentNavigator;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.client.dao.Notice;
import de.norlalin.htd.android.lib.database.DatabaseHelper;

import java.util.Date;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Message extends Notice {

    /**
     * Every message reports the same post icon; nothing in this class changes it.
     */
    private int iconRes = R.drawable.ic_post;

    public Message(){ }

    public Message(Node xmlNode) {
        parseXml(xmlNode);

    }

    public Message(String title, String msg, boolean read) {
        this.title = title;
        body = msg;
        created = new Date();
        setRead(read);
    }

    public Message(Cursor oCur) {
        number = oCur.getInt(oCur.getColumnIndex("id"));
        title = oCur.getString(oCur.getColumnIndex("title"));
        body = oCur.getString(oCur.getColumnIndex("msg"));
        created = new Date(oCur.getLong(oCur.getColumnIndex("mdate")));
        // Any gelesen value other than 1 counts as unread.
        setRead(oCur.getInt(oCur.getColumnIndex("gelesen")) == 1);
    }

    /**
     * This override also runs during construction, so loading a row from the cursor calls
     * updateMessage with the values just read.
     */
    @Override public void setRead(boolean read) {
        super.setRead(read);
        DatabaseHelper.getInstance(FragmentNavigator.getAppContext()).updateMessage(this);
    }

    public void parseXml(Node n) {
        NodeList oChilds = n.getChildNodes();
        for (int i = 0; i < oChilds.getLength(); i++) {
            Node oNode = oChilds.item(i);
			// Only title and text children are read, and others are skipped; a repeated element
			// overwrites the earlier one. Each must have a first child holding its text, as
			// getFirstChild is used unchecked.
			if (oNode.getNodeName().compareTo("title") == 0) {
                title = oNode.getFirstChild().getNodeValue();
			} else if (oNode.getNodeName().compareTo("text") == 0) {
                body = oNode.getFirstChild().getNodeValue();
			}
        }
        // The XML read above carries no date or read flag, so the message is stamped with the
        // current time and marked unread.
        created = new Date();
        setRead(false);
    }

    public ContentValues toContentValues() {
        ContentValues v = new ContentValues();
        v.put("title", title);
        v.put("msg", body);
        v.put("mdate", created.getTime());
        v.put("gelesen", read ? 1 : 0);
        return v;
    }

    public int getIconRes() {
        return iconRes;
    }
}
