package de.norlalin.htd.android.lib.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.norlalin.htd.android.lib.FragmentNavigator;
import de.norlalin.htd.android.lib.dbobj.Document;
import de.norlalin.htd.android.lib.dbobj.KvpEntry;
import de.norlalin.htd.android.lib.dbobj.KvpRecord;
import de.norlalin.htd.android.lib.dbobj.KvpRecord2;
import de.norlalin.htd.android.lib.dbobj.Message;
import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.dbobj.Ticket;
import de.norlalin.htd.android.lib.network.EncryptionManager;
import de.norlalin.htd.android.lib.util.OrgListEntry;
import de.norlalin.htd.android.lib.util.PrefsHelper;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's local storage: key/value profile, regions, favourites, request history, bought
 * tickets, news, disruption reports, line plan documents and used points.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String FAVORITES = "favoriten";
    private static final String[] TABLES = {"profil", FAVORITES, "anfragen", "berechtigungen",
            "mitteilungen", "stoermeldungen", "dokumente", "punkte"};

    private static DatabaseHelper instance;

    /**
     * The context is only used for the first call; later calls may pass null.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        super(context, "htd.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE profil (name TEXT PRIMARY KEY, wert TEXT)");
        // The region list does not belong to the user's data, so clearAll keeps it.
        db.execSQL("CREATE TABLE kvp (id INTEGER PRIMARY KEY, name TEXT DEFAULT '', regurl TEXT, "
                + "ver TEXT DEFAULT '0', data TEXT DEFAULT '', lists TEXT DEFAULT '', assortment TEXT DEFAULT '', "
                + "external TEXT DEFAULT 'false', upd INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE " + FAVORITES + " (id INTEGER PRIMARY KEY AUTOINCREMENT, id_kvp INTEGER, typ INTEGER, "
                + "date_creation INTEGER, disp_name TEXT, beschreibung TEXT, ver TEXT, xml_data TEXT, sort INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE anfragen (id INTEGER PRIMARY KEY AUTOINCREMENT, id_kvp INTEGER, typ INTEGER, xml_data TEXT)");
        db.execSQL("CREATE TABLE berechtigungen (id INTEGER PRIMARY KEY AUTOINCREMENT, id_kvp INTEGER, id_pv INTEGER, "
                + "ticketId TEXT, sicherheitsMerkmal, beschreibung, preis, barcode, kaufZeitpunkt, gueltigBeginn, "
                + "gueltigEnde, stornoEnde, favorit, tarifinfo, logo, credentials01, credentials02, credentials03, "
                + "kontrolGrafik, status, user, area, time, ident, fromValue, fromHstId, fromHst, kontrollmedium, "
                + "needFromTo, komfort, quality, startZoneId, nutzerName, nutzerBirthday, nutzerMedia, zielZoneId, "
                + "secureImage, startOrt, startHst, external)");
        db.execSQL("CREATE TABLE mitteilungen (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, msg TEXT, "
                + "mdate INTEGER, gelesen INTEGER)");
        db.execSQL("CREATE TABLE stoermeldungen (kvp INTEGER, msg TEXT, dt INTEGER, html_content TEXT, url TEXT)");
        db.execSQL("CREATE TABLE dokumente (id INTEGER PRIMARY KEY AUTOINCREMENT, kvp INTEGER, docname TEXT, "
                + "doctype TEXT, docdate TEXT)");
        db.execSQL("CREATE TABLE punkte (id INTEGER PRIMARY KEY AUTOINCREMENT, id_pv INTEGER, ort TEXT, point TEXT, "
                + "ptyp INTEGER, extid TEXT, nr, usage INTEGER, haltestelleText, haltestelleId, ortHaltestelleText, "
                + "ortHaltestelleId, ortHstVon, ortHstNach, strasseHausnummerText, strasseHausnummerId, "
                + "ortStrasseHausnummerText, ortStrasseHausnummerId, adresseText, adresseId, ortAdresseVon, "
                + "ortAdresseNach, poiText, poiId, ortPoiText, ortPoiId, ortPoiVon, ortPoiNach, datumZeit, "
                + "datumZeitSoll, platform, ipsConnectionId)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Profile value such as "uid", "key", "pkvp" or "agbs"; "" when not stored.
     */
    public String getValue(String key) {
        Cursor c = getReadableDatabase().query("profil", new String[]{"wert"}, "name = ?", new String[]{key}, null, null, null);
        try {
            return c.moveToFirst() && c.getString(0) != null ? c.getString(0) : "";
        } finally {
            c.close();
        }
    }

    public void setValue(String key, String value) {
        ContentValues v = new ContentValues();
        v.put("name", key);
        v.put("wert", value);
        getWritableDatabase().insertWithOnConflict("profil", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * A user is logged in once the login stored the user id ("uid") and the server's key ("key").
     */
    public boolean isLoggedIn() {
        return !getValue("uid").isEmpty() && !getValue("key").isEmpty();
    }

    /**
     * Hands the stored user id and key on to the request encryption, e.g. after a login.
     */
    public void refresh() {
        EncryptionManager.getInstance().loadCredentials();
    }

    /**
     * Deletes the user's data. The regions with their offline data stay.
     */
    public void clearAll() {
        SQLiteDatabase db = getWritableDatabase();
        for (String table : TABLES) {
            db.delete(table, null, null);
        }
    }

    /**
     * Stores the organisation list from the server. Offline data, version and update mark of known
     * regions stay.
     */
    public void saveOrgList(List<OrgListEntry> list) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (OrgListEntry entry : list) {
                ContentValues v = new ContentValues();
                v.put("name", entry.getName());
                // a region without its own registration URL keeps none (ServerUrls takes the default)
                v.put("regurl", StringUtils.isEmpty(entry.getRegURL()) ? null : entry.getRegURL());
                v.put("lists", entry.getListToShowIn());
                v.put("assortment", entry.getAssortmentDescr());
                v.put("external", entry.isExternalStr());
                if (db.update("kvp", v, "id = ?", args(entry.getOrgId())) == 0) {
                    v.put("id", entry.getOrgId());
                    db.insert("kvp", null, v);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The stored regions by name; activeKvp is the one sorted first by OrgListEntry.compareTo.
     */
    public List<OrgListEntry> getOrgEntries(int activeKvp) {
        List<OrgListEntry> result = new ArrayList<>();
        for (KvpEntry kvp : queryKvp("name <> ''", null)) {
            OrgListEntry entry = new OrgListEntry<>(kvp);
            entry.setActiveKVP(activeKvp);
            result.add(entry);
        }
        return result;
    }

    public List<OrgListEntry> getOrgList() {
        return getOrgEntries(-1);
    }

    public OrgListEntry<Object> getOrgEntry(int kvpId) {
        KvpEntry kvp = getKvp(kvpId);
        return kvp == null ? null : new OrgListEntry<Object>(kvp);
    }

    public KvpEntry getKvp(int kvpId) {
        List<KvpEntry> list = queryKvp("id = ?", args(kvpId));
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Stores a region's downloaded offline data and clears its update mark. A region not yet in
     * the list gets a row without a name.
     */
    public void saveKvpData(int kvpId, String version, String data) {
        ContentValues v = new ContentValues();
        v.put("ver", version);
        v.put("data", data);
        v.put("upd", 0);
        SQLiteDatabase db = getWritableDatabase();
        if (db.update("kvp", v, "id = ?", args(kvpId)) == 0) {
            v.put("id", kvpId);
            db.insert("kvp", null, v);
        }
    }

    public void markForUpdate(int kvpId) {
        ContentValues v = new ContentValues();
        v.put("upd", 1);
        getWritableDatabase().update("kvp", v, "id = ?", args(kvpId));
    }

    /**
     * false drops the region's offline data, so it is downloaded again, and marks it for update;
     * true only clears the update mark.
     */
    public void setDataOfflineAvailable(int kvpId, boolean available) {
        ContentValues v = new ContentValues();
        v.put("upd", available ? 0 : 1);
        if (!available) {
            v.put("data", "");
            v.put("ver", "0");
        }
        getWritableDatabase().update("kvp", v, "id = ?", args(kvpId));
    }

    /**
     * The active region (preference ACTIVE_KVP) once its offline data is stored, else 0.
     */
    public int getRegionId() {
        int kvpId = PrefsHelper.getPreferences().getInt("ACTIVE_KVP", -1);
        KvpEntry kvp = getKvp(kvpId);
        return kvp == null || kvp.getData().isEmpty() ? 0 : kvpId;
    }

    private List<KvpEntry> queryKvp(String selection, String[] selectionArgs) {
        return read(getReadableDatabase().query("kvp", null, selection, selectionArgs, null, null, "name COLLATE NOCASE"), KvpEntry::new);
    }

    /**
     * Adds the favourite unless one with the same region, type and name is stored. New favourites
     * go to the end of the manual order.
     *
     * @return false when it was already stored
     */
    public boolean addFavorite(KvpRecord2 favorite) {
        if (isFavorite(favorite)) {
            return false;
        }
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(favorite.buildInsertSql(FAVORITES));
        db.execSQL("UPDATE " + FAVORITES + " SET sort = id WHERE id = last_insert_rowid()");
        return true;
    }

    public boolean isFavorite(KvpRecord2 favorite) {
        return getFavoriteId(favorite) != -1;
    }

    /**
     * Id of the stored favourite with the same region, type and name, or -1.
     */
    public int getFavoriteId(KvpRecord2 favorite) {
        List<KvpRecord2> list = queryFavorites("id_kvp = ? AND typ = ? AND disp_name = ?",
                new String[]{String.valueOf(favorite.getKvpId()), String.valueOf(favorite.getType()), favorite.getDisplayName()}, null);
        return list.isEmpty() ? -1 : list.get(0).getRecordId();
    }

    public KvpRecord2 getFavorite(int id) {
        List<KvpRecord2> list = queryFavorites("id = ?", args(id), null);
        return list.isEmpty() ? null : list.get(0);
    }

    public List<KvpRecord2> getFavoritesByName() {
        return queryFavorites(null, null, "disp_name COLLATE NOCASE");
    }

    /**
     * Newest first.
     */
    public List<KvpRecord2> getFavoritesByDate() {
        return queryFavorites(null, null, "date_creation DESC");
    }

    public List<KvpRecord2> getFavoritesByManualOrder() {
        return queryFavorites(null, null, "sort");
    }

    public List<KvpRecord2> getAllFavorites() {
        return queryFavorites(null, null, "id");
    }

    public void moveFavoriteUp(KvpRecord2 favorite) {
        moveFavorite(favorite, -1);
    }

    public void moveFavoriteDown(KvpRecord2 favorite) {
        moveFavorite(favorite, 1);
    }

    /**
     * Swaps the manual position with the neighbour; nothing happens at either end of the list.
     */
    private void moveFavorite(KvpRecord2 favorite, int step) {
        List<KvpRecord2> list = getFavoritesByManualOrder();
        int from = -1;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getRecordId() == favorite.getRecordId()) {
                from = i;
            }
        }
        int to = from + step;
        if (from == -1 || to < 0 || to >= list.size()) {
            return;
        }
        int fromSort = getSort(list.get(from).getRecordId());
        int toSort = getSort(list.get(to).getRecordId());
        setSort(list.get(from).getRecordId(), toSort);
        setSort(list.get(to).getRecordId(), fromSort);
    }

    private int getSort(int id) {
        Cursor c = getReadableDatabase().query(FAVORITES, new String[]{"sort"}, "id = ?", args(id), null, null, null);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    private void setSort(int id, int sort) {
        ContentValues v = new ContentValues();
        v.put("sort", sort);
        getWritableDatabase().update(FAVORITES, v, "id = ?", args(id));
    }

    public void deleteFavorite(int id) {
        getWritableDatabase().delete(FAVORITES, "id = ?", args(id));
    }

    /**
     * Deletes the region's ticket favourites (type 1), whose selection depends on the tariff data.
     */
    public void deleteFavorites(int kvpId) {
        getWritableDatabase().delete(FAVORITES, "id_kvp = ? AND typ = 1", args(kvpId));
    }

    /**
     * Start function 31: prepares the favourite with this id without a screen. A ticket favourite
     * is restored into the current selection; one that no longer fits the tariff is deleted.
     *
     * @return true when the favourite exists and could be used
     */
    public boolean processFavorite(int id) {
        KvpRecord2 favorite = getFavorite(id);
        if (favorite == null) {
            return false;
        }
        if (favorite.getType() == 1 && FragmentNavigator.getSelection().check(favorite.getXmlData()) != 0) {
            deleteFavorite(id);
            return false;
        }
        return true;
    }

    private List<KvpRecord2> queryFavorites(String selection, String[] selectionArgs, String orderBy) {
        return read(getReadableDatabase().query(FAVORITES, null, selection, selectionArgs, null, null, orderBy), KvpRecord2::new);
    }

    /**
     * Stores a search request; the same request stored before moves to the top.
     */
    public void insert(KvpRecord request) {
        deleteRequest(request);
        ContentValues v = new ContentValues();
        v.put("id_kvp", request.getKvpId());
        v.put("typ", request.getType());
        v.put("xml_data", request.getXmlData());
        getWritableDatabase().insert("anfragen", null, v);
    }

    /**
     * The region's requests of one type (2 connections, 4 departures), newest first.
     */
    public List<KvpRecord> getRequests(int kvpId, int type) {
        return read(getReadableDatabase().query("anfragen", null, "id_kvp = ? AND typ = ?",
                new String[]{String.valueOf(kvpId), String.valueOf(type)}, null, null, "id DESC"), KvpRecord::new);
    }

    public void deleteRequest(KvpRecord request) {
        getWritableDatabase().delete("anfragen", "id_kvp = ? AND typ = ? AND xml_data = ?",
                new String[]{String.valueOf(request.getKvpId()), String.valueOf(request.getType()), request.getXmlData()});
    }

    /**
     * Stores a bought ticket; a stored ticket with the same ticket id is replaced.
     */
    public void saveTicket(Ticket ticket) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("berechtigungen", "ticketId = ?", new String[]{ticket.getTicketId()});
        db.insert("berechtigungen", null, ticket.toContentValues());
    }

    public Ticket getTicketById(String ticketId) {
        List<Ticket> list = queryTickets("ticketId = ?", new String[]{ticketId});
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * All bought tickets, newest first.
     */
    public List<Ticket> getTickets() {
        return queryTickets(null, null);
    }

    private List<Ticket> queryTickets(String selection, String[] selectionArgs) {
        return read(getReadableDatabase().query("berechtigungen", null, selection, selectionArgs, null, null, "id DESC"), Ticket::new);
    }

    /**
     * Stores a news message unless one with the same title and text is stored.
     */
    public void addMessage(Message message) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.query("mitteilungen", new String[]{"id"}, "title = ? AND msg = ?",
                new String[]{message.getTitle(), message.getBody()}, null, null, null);
        try {
            if (c.getCount() == 0) {
                db.insert("mitteilungen", null, message.toContentValues());
            }
        } finally {
            c.close();
        }
    }

    /**
     * All news messages, newest first.
     */
    public List<Message> getMessages() {
        return read(getReadableDatabase().query("mitteilungen", null, null, null, null, null, "mdate DESC, id DESC"), Message::new);
    }

    /**
     * Stores the read flag of a message read from the database; other messages are not stored.
     */
    public void updateMessage(Message message) {
        ContentValues v = new ContentValues();
        v.put("gelesen", message.isRead() ? 1 : 0);
        getWritableDatabase().update("mitteilungen", v, "id = ?", args(message.getNumber()));
    }

    public void deleteMessage(Message message) {
        getWritableDatabase().delete("mitteilungen", "id = ?", args(message.getNumber()));
    }

    /**
     * The region's disruption reports, newest first.
     */
    public List<de.norlalin.htd.android.lib.ausk.Message> getMessages(int kvpId) {
        return read(getReadableDatabase().query("stoermeldungen", null, "kvp = ?", args(kvpId), null, null, "dt DESC"), de.norlalin.htd.android.lib.ausk.Message::new);
    }

    /**
     * Replaces the region's disruption reports with the downloaded ones.
     */
    public void saveMessages(int kvpId, List<de.norlalin.htd.android.lib.ausk.Message> messages) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("stoermeldungen", "kvp = ?", args(kvpId));
            for (de.norlalin.htd.android.lib.ausk.Message message : messages) {
                ContentValues v = new ContentValues();
                v.put("kvp", kvpId);
                v.put("msg", message.getMessage());
                v.put("dt", message.getTimestamp());
                v.put("html_content", message.getHtmlContent());
                v.put("url", message.getUrl());
                db.insert("stoermeldungen", null, v);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Stores a line plan of the list; with replace, a stored plan of the same region, name and
     * type is replaced.
     */
    public void saveDocument(Document document, boolean replace) {
        SQLiteDatabase db = getWritableDatabase();
        if (replace) {
            db.delete("dokumente", "kvp = ? AND docname = ? AND doctype = ?", documentArgs(document));
        }
        db.insert("dokumente", null, document.toContentValues());
    }

    /**
     * Stores the plan's date after its file was downloaded.
     */
    public void updateDocument(Document document) {
        getWritableDatabase().update("dokumente", document.toContentValues(), "kvp = ? AND docname = ? AND doctype = ?",
                documentArgs(document));
    }

    public List<Document> getLinePlans(int kvpId) {
        return read(getReadableDatabase().query("dokumente", null, "kvp = ?", args(kvpId), null, null, "docname"), Document::new);
    }

    private static String[] documentArgs(Document document) {
        return new String[]{String.valueOf(document.getOrgId()), document.getBaseName(), document.getExtension()};
    }

    /**
     * Stores a used point; the same point stored before moves to the top.
     */
    public void savePoint(Point point) {
        ContentValues v = point.toContentValues();
        SQLiteDatabase db = getWritableDatabase();
        db.delete("punkte", "id_pv = ? AND usage = ? AND ptyp = ? AND extid = ? AND ort = ? AND point = ?",
                new String[]{v.getAsString("id_pv"), v.getAsString("usage"), v.getAsString("ptyp"),
                        v.getAsString("extid"), v.getAsString("ort"), v.getAsString("point")});
        db.insert("punkte", null, v);
    }

    /**
     * Stored points of a PV and usage, newest first. Type 6 means all types; a non-empty place or
     * point text keeps only points starting with it.
     */
    public List<Point> getPoints(int pv, String ort, String point, int type, int usage) {
        String selection = "id_pv = ? AND usage = ? AND ort LIKE ? AND point LIKE ?";
        List<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(String.valueOf(pv));
        selectionArgs.add(String.valueOf(usage));
        selectionArgs.add(ort + "%");
        selectionArgs.add(point + "%");
        if (type != 6) {
            selection += " AND ptyp = ?";
            selectionArgs.add(String.valueOf(type));
        }
        return read(getReadableDatabase().query("punkte", null, selection, selectionArgs.toArray(new String[0]),
                null, null, "id DESC"), Point::new);
    }

    private interface RowReader<T> {
        T read(Cursor c);
    }

    private static <T> List<T> read(Cursor c, RowReader<T> reader) {
        List<T> result = new ArrayList<>();
        try {
            while (c.moveToNext()) {
                result.add(reader.read(c));
            }
        } finally {
            c.close();
        }
        return result;
    }

    private static String[] args(int id) {
        return new String[]{String.valueOf(id)};
    }
}
