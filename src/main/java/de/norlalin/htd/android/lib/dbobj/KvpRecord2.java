/*
 * Holds one row of a records table, read either from a database cursor or assembled through
 * KvpRecordBuilder, and can render itself as an INSERT statement. The cursor constructor maps the
 * columns id, id_kvp, typ, date_creation, disp_name, beschreibung, ver and xml_data onto fields;
 * sortOrder has no column and stays 0 there. buildInsertSql writes every column except id, leaving
 * the key to the table. It quotes string values with DatabaseUtils.sqlEscapeString and
 * concatenates numbers as they are.
 */
package de.norlalin.htd.android.lib.dbobj;

import android.database.Cursor;
import android.database.DatabaseUtils;

public class KvpRecord2 {

    /**
     * -1 marks a record without a database id; the cursor constructor replaces it with the stored
     * one.
     */
    private int recordId = -1;
    private int sortOrder = 0;
    private String displayName = "";
    private String description = "";
    private int kvpId = 0;
    private int type = 0;
    private String version = "";
    private String xmlData = "";
    /**
     * Kept as the raw long stored in date_creation; no unit conversion happens in this class.
     */
    private long creationDate = 0;

    public KvpRecord2(Cursor oCur) {
        recordId = oCur.getInt(oCur.getColumnIndex("id"));
        kvpId = oCur.getInt(oCur.getColumnIndex("id_kvp"));
        type = oCur.getInt(oCur.getColumnIndex("typ"));
        creationDate = oCur.getLong(oCur.getColumnIndex("date_creation"));
        displayName = oCur.getString(oCur.getColumnIndex("disp_name"));
        description = oCur.getString(oCur.getColumnIndex("beschreibung"));
        version = oCur.getString(oCur.getColumnIndex("ver"));
        xmlData = oCur.getString(oCur.getColumnIndex("xml_data"));
    }

    /**
     * The setters used here only assign, so this is the same as direct field writes. The builder
     * has no with-method for recordId, sortOrder or xmlData, so built records get -1, 0 and null
     * for them. Strings not set on the builder arrive as null, not as the empty-string defaults
     * above.
     */
    private KvpRecord2(final KvpRecordBuilder builder) {
        setRecordId(builder.recordId);
        sortOrder = builder.sortOrder;
        setDisplayName(builder.displayName);
        setDescription(builder.description);
        setKvpId(builder.kvpId);
        setType(builder.type);
        setVersion(builder.version);
        xmlData = builder.xmlData;
        setCreationDate(builder.creationDate);
    }

    public int getRecordId() {
        return recordId;
    }

    public void setRecordId(int id) {
        this.recordId = id;
    }

    public int getKvpId() {
        return kvpId;
    }

    public void setKvpId(int kvpId) {
        this.kvpId = kvpId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(long creationDate) {
        this.creationDate = creationDate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getXmlData() {
        return xmlData;
    }

    public void setXmlData(String xmlData) {
        this.xmlData = xmlData;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * recordsTable is spliced in unquoted, so it must be a plain table name. Example: kvpId 3,
     * type 1, creationDate 1000 and displayName a'b give VALUES (3, 1, 1000, 'a''b',… with the
     * quote doubled by sqlEscapeString.
     */
    public String buildInsertSql(String recordsTable) {
        return "INSERT INTO " + recordsTable + "(id_kvp, typ, date_creation, disp_name, beschreibung, ver, xml_data) " +
                "VALUES (" + kvpId + ", " + type + ", " + creationDate + ", " + DatabaseUtils.sqlEscapeString(displayName) + "," +
                DatabaseUtils.sqlEscapeString(description) + "," + DatabaseUtils.sqlEscapeString(version) + "," + DatabaseUtils.sqlEscapeString(xmlData) + ")";
    }

    /**
     * Collects values for a KvpRecord2; each with-method returns the builder for chaining, and
     * build may be called more than once to make separate records from the current values.
     */
    public static final class KvpRecordBuilder {
        private int sortOrder;
        private String displayName;
        private String description;
        private int kvpId;
        private int type;
        private String version;
        private String xmlData;
        private long creationDate;
        /**
         * Matches the record's own -1 default; with no with-method for it, built records keep -1
         * until setRecordId is called on them.
         */
        private int recordId = -1;

        public KvpRecordBuilder withDisplayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public KvpRecordBuilder withDescription(String description) {
            this.description = description;
            return this;
        }

        public KvpRecordBuilder withKvpId(int kvpId) {
            this.kvpId = kvpId;
            return this;
        }

        public KvpRecordBuilder withType(int type) {
            this.type = type;
            return this;
        }

        public KvpRecordBuilder withVersion(String version) {
            this.version = version;
            return this;
        }

        public KvpRecordBuilder withCreationDate(long creationDate) {
            this.creationDate = creationDate;
            return this;
        }

        public KvpRecord2 build() {
            return new KvpRecord2(this);
        }
    }
}
