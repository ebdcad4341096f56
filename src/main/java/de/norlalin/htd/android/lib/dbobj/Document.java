/*
 * Holds one downloadable document record and moves it between three forms: an XML element, a
 * database row, and ContentValues for writing back. Fields such as orgId, baseName, extension,
 * created and number come from the superclass and are filled by whichever constructor runs. The
 * cursor constructor reads the kvp, docname, doctype and docdate columns, and toContentValues
 * writes the same ones. The id column is only read, never written. Saving and availability updates
 * go through the DatabaseHelper singleton obtained from the app context.
 */
package de.norlalin.htd.android.lib.dbobj;

import android.content.ContentValues;
import android.database.Cursor;

import de.norlalin.htd.android.lib.FragmentNavigator;
import de.norlalin.htd.android.lib.client.dao.DownloadFile;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.util.DateFormatter;
import de.norlalin.htd.android.lib.util.UiUtils;

import java.util.Date;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Document extends DownloadFile {

    public Document(int orgId, final Node xmlNode) {
        this.orgId = orgId;
        parseXmlAttributes(xmlNode);
    }

    public Document(int orgId, String baseName, String extension) {
        this.baseName = baseName;
        this.extension = extension;
        // Sets the creation time to now; the other constructors take it from the XML date
        // attribute or the docdate column.
        this.created = new Date();
        this.orgId = orgId;
    }

    public Document(final Cursor oCur) {
        number = oCur.getInt(oCur.getColumnIndex("id"));
        orgId = oCur.getInt(oCur.getColumnIndex("kvp"));
        baseName = oCur.getString(oCur.getColumnIndex("docname"));
        extension = oCur.getString(oCur.getColumnIndex("doctype"));
        // docdate holds formatted text, the form written by toContentValues; DateFormatter.parse
        // reads it back, and getTime() on its result gives the value kept in created.
        created = DateFormatter.parse(oCur.getString(oCur.getColumnIndex("docdate"))).getTime();
    }

    public void save() {
        DatabaseHelper.getInstance(FragmentNavigator.getAppContext()).saveDocument(this, true);
    }

    public void setAvailable(boolean available) {
        // Only a document that became available is written back to the database; the file refresh
        // below runs whether available is true or false.
        if (available) {
            DatabaseHelper.getInstance(FragmentNavigator.getAppContext()).updateDocument(this);
        }
        UiUtils.updateFile(FragmentNavigator.getAppContext(), buildFileName());
    }

    public void parseXmlAttributes(Node n) {
        NamedNodeMap oAttribs = n.getAttributes();

        // A missing name or type attribute yields an empty string instead of null, unlike date
        // below, which must be present because it is read without a check.
        baseName = oAttribs.getNamedItem("name") == null ? "" : oAttribs.getNamedItem("name").getNodeValue();
        extension = oAttribs.getNamedItem("type") == null ? "" : oAttribs.getNamedItem("type").getNodeValue();

        created = DateFormatter.parse(oAttribs.getNamedItem("date").getNodeValue()).getTime();
    }

    public ContentValues toContentValues() {
        ContentValues v = new ContentValues();
        v.put("kvp", orgId);
        v.put("docname", baseName);
        v.put("doctype", extension);
        // Written as formatted text so the cursor constructor can parse it back the same way.
        v.put("docdate", DateFormatter.format(created));
        return v;
    }

    public int getOrgId() {
        return orgId;
    }
}
