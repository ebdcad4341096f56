/*
 * Turns the active region's stored JSON into a process-wide configuration. load takes the KVP row
 * of AppVersion.getOrgId() from the database and hands its data string to setBrandData.
 * setBrandData parses tariff lists, screen items, messages, thresholds and config arrays once.
 * Flags, titles, references and options are read from the kept JSONObject on each call. Static
 * helpers such as getMessageText, getLabel and toVfdType use the current instance, so a load must
 * come first.
 */
package de.norlalin.htd.android.lib.util;

import android.content.Context;

import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.KvpEntry;
import de.norlalin.htd.android.lib.hsm.DepartureConfig;
import de.norlalin.htd.android.lib.hsm.HsmConfig;
import de.norlalin.htd.android.lib.hsm.Profile;
import de.norlalin.htd.android.lib.pauswahl.obj.Screen;
import de.norlalin.htd.android.lib.pauswahl.obj.Screen2Entry;
import de.norlalin.htd.android.lib.pauswahl.obj.Screen2ListItem;
import de.norlalin.htd.android.lib.vba.VbaConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tariff, screen and journey configuration of the active region, read from the region's data
 * (one JSON document, see notes/UTIL.md). Every key is optional.
 */
public class AppConfig {

    /** Code limit per KVP above which the KVP price screen is used. */
    public static final Map<Integer, Integer> thresholds = new HashMap<>();

    /**
     * Each load replaces this instance, so references kept from an earlier instance keep their old
     * data.
     */
    private static AppConfig instance;

    private JSONObject data = new JSONObject();
    private final ArrayList<ArrayList<TariffEntry>> tariff = new ArrayList<>();
    private Screen screen;
    private final ArrayList<Screen2ListItem> screen2Items = new ArrayList<>();
    private final ArrayList<Screen2Entry> topsellers = new ArrayList<>();
    private final Map<Integer, String> messages = new HashMap<>();
    private DepartureConfig[] departureConfigs;
    private VbaConfig[] vbaConfigs;
    private Profile[] profiles;
    private HsmConfig[] localConfigs;
    private HsmConfig[] regionalConfigs;

    /**
     * Loads only on first use; a region change needs an explicit load, as RegionUpdater does after
     * activating a region.
     */
    public static AppConfig getInstance(Context context) {
        if (instance == null) {
            load(context);
        }
        return instance;
    }

    /**
     * Reads the stored data of the active region into a new instance.
     */
    public static AppConfig load(Context context) {
        instance = new AppConfig();
        KvpEntry kvp = DatabaseHelper.getInstance(context).getKvp(AppVersion.getOrgId());
        // A missing entry or empty data string falls back to "{}", which gives the all-empty
        // configuration.
        instance.setBrandData(kvp != null && StringUtils.isNotEmpty(kvp.getData()) ? kvp.getData() : "{}");
        return instance;
    }

    /**
     * Takes the region data (the JSON document) as this configuration. Data that does not parse
     * gives an empty configuration.
     */
    public void setBrandData(String json) {
        // A parse failure is logged and replaced by an empty object, so the code below still runs
        // and every list ends up empty.
        try {
            data = new JSONObject(json);
        } catch (JSONException e) {
            AppLog.error("AppConfig", "invalid region data: " + e.getMessage());
            data = new JSONObject();
        }
        tariff.clear();
        JSONArray cats = data.optJSONArray("tariff");
        // Each category is an array of entry objects, and entry j gets its position j. For
        // example, [[a,b],[c]] gives category 0 with positions 0 and 1 and category 1 with
        // position 0. A row that is not an array adds an empty category, so later category numbers
        // stay aligned.
        for (int i = 0; cats != null && i < cats.length(); i++) {
            ArrayList<TariffEntry> entries = new ArrayList<>();
            JSONArray list = cats.optJSONArray(i);
            for (int j = 0; list != null && j < list.length(); j++) {
                entries.add(new TariffEntry(j, list.optJSONObject(j)));
            }
            tariff.add(entries);
        }
        // screen stays null when the key is absent, unlike the lists, which become empty.
        screen = data.has("screen") ? Screen.fromJson(data.optJSONObject("screen")) : null;
        // screen2Items, topsellers and messages are final and refilled in place, so a list taken
        // earlier from this instance shows the new content.
        screen2Items.clear();
        JSONArray list = array("screen2");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            Screen2Entry e = Screen2Entry.fromJson(i, o);
            // Each item gets its position i as first argument; messageId defaults to -1 when
            // absent, agbType to 0.
            Screen2ListItem item = new Screen2ListItem(i, e.getTitle(), e.getFilterValues(), e.getNextParamValues(),
                    o.optInt("messageId", -1), o.optInt("agbType"));
            item.setSubtitle(o.optString("subtitle"));
            item.setDescription(o.optString("description"));
            screen2Items.add(item);
        }
        topsellers.clear();
        list = array("topseller");
        for (int i = 0; i < list.length(); i++) {
            topsellers.add(Screen2Entry.fromJson(i, list.optJSONObject(i)));
        }
        messages.clear();
        list = array("messages");
        // Messages are keyed by id, so a later entry with the same id replaces an earlier one.
        for (int i = 0; i < list.length(); i++) {
            IdText text = IdText.fromJson(list.optJSONObject(i));
            messages.put(text.getId(), text.getText());
        }
        // thresholds is static, so setBrandData on any instance replaces the limits for every
        // reader. For example, {"12": 300} maps 12 to 300. A key that is not an integer makes
        // Integer.valueOf throw NumberFormatException.
        thresholds.clear();
        JSONObject limits = data.optJSONObject("thresholds");
        for (Iterator<String> it = limits == null ? null : limits.keys(); it != null && it.hasNext(); ) {
            String key = it.next();
            thresholds.put(Integer.valueOf(key), limits.optInt(key));
        }
        // Each array is rebuilt at the size of its JSON array, so an absent key gives a
        // zero-length array, not null.
        list = array("departure");
        departureConfigs = new DepartureConfig[list.length()];
        for (int i = 0; i < list.length(); i++) {
            departureConfigs[i] = DepartureConfig.fromJson(list.optJSONObject(i));
        }
        list = array("vba");
        vbaConfigs = new VbaConfig[list.length()];
        for (int i = 0; i < list.length(); i++) {
            vbaConfigs[i] = VbaConfig.fromJson(list.optJSONObject(i));
        }
        list = array("profiles");
        profiles = new Profile[list.length()];
        for (int i = 0; i < list.length(); i++) {
            profiles[i] = Profile.fromJson(list.optJSONObject(i));
        }
        localConfigs = hsmConfigs("local");
        regionalConfigs = hsmConfigs("regional");
    }

    /** The "brand" object (colours), empty when the region has none. */
    public JSONObject getBrand() {
        JSONObject brand = data.optJSONObject("brand");
        return brand == null ? new JSONObject() : brand;
    }

    private JSONArray array(String key) {
        JSONArray list = data.optJSONArray(key);
        return list == null ? new JSONArray() : list;
    }

    /**
     * Absent numbers read as 0 and absent strings as "".
     */
    private HsmConfig[] hsmConfigs(String key) {
        JSONArray list = array(key);
        HsmConfig[] configs = new HsmConfig[list.length()];
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            configs[i] = new HsmConfig(o.optInt("pv"), o.optInt("flags"), o.optString("ef1"), o.optString("ef2"));
        }
        return configs;
    }

    private boolean flag(String name) {
        JSONObject flags = data.optJSONObject("flags");
        return flags != null && flags.optBoolean(name);
    }

    public String getTariffVersion() {
        return data.optString("version");
    }

    public String getTarifStrukturVersion() {
        return data.optString("structureVersion");
    }

    public String getCode() {
        return data.optString("code");
    }

    public String getAssortmentId() {
        return data.optString("assortmentId");
    }

    public String getMainTitle() {
        return data.optString("title");
    }

    /**
     * Title of param screen {@code param} for the tariff space at index {@code ts}; a title the
     * tariff space's row of "screenTitles" lacks comes from the first row.
     */
    public String getScreenTitle(int ts, int param) {
        // For example, with screenTitles [["Zone","Time"],["",""]], ts 1 and param 0, the own row
        // gives "", so "Zone" from row 0 is returned. A missing row for ts counts as empty.
        JSONArray rows = array("screenTitles");
        JSONArray own = rows.optJSONArray(ts);
        String title = own == null ? "" : own.optString(param);
        JSONArray first = rows.optJSONArray(0);
        return title.isEmpty() && first != null ? first.optString(param) : title;
    }

    /**
     * Puts {@code text} into the screen title of {@code param} where it holds "%s"; without
     * such a title the text is returned as it is.
     */
    public String formatText(String text, int param) {
        // Only row 0 is used. Template "Zone %s" with text "A" gives "Zone A", and every %s is
        // replaced.
        String template = getScreenTitle(0, param);
        return template.contains("%s") ? template.replace("%s", text) : text;
    }

    public String getReference(String type) {
        JSONObject refs = data.optJSONObject("references");
        return refs == null ? "" : refs.optString(type);
    }

    public Link getIndividualLink() {
        return new Link(getReference("REFTYPE_INDIVIDUAL"));
    }

    public static String getMessageText(int id) {
        // This reads the static instance directly, so load or getInstance must have run first;
        // unknown ids give "".
        String text = instance.messages.get(id);
        return text == null ? "" : text;
    }

    /**
     * The AGB entry of this version, else the first one.
     */
    public AgbInfo getAgbInfo(int version) {
        JSONArray list = array("agb");
        JSONObject found = list.optJSONObject(0);
        // The loop does not stop at a match, so with duplicate versions the last one wins. An
        // empty or missing list gives an AgbInfo of two empty strings.
        for (int i = 0; i < list.length(); i++) {
            if (list.optJSONObject(i).optInt("version") == version) {
                found = list.optJSONObject(i);
            }
        }
        return found == null ? new AgbInfo("", "") : new AgbInfo(found.optString("prefix"), found.optString("linkText"));
    }

    public String getValidityInfoText() {
        return data.optString("validityInfo");
    }

    public boolean isClipVersion() {
        return flag("clip");
    }

    public boolean isAnonymousTicketsEnabled() {
        return flag("anonymousTickets");
    }

    public boolean isHomeOnReset() {
        return flag("homeOnReset");
    }

    public boolean isTokenAssignable() {
        return flag("tokenAssignable");
    }

    public boolean isAppConfigVisible() {
        return flag("appConfigVisible");
    }

    public boolean isDataDeletable() {
        return flag("dataDeletable");
    }

    public boolean isAlternativeRegistrationEnabled() {
        return flag("alternativeRegistration");
    }

    /**
     * The entries of a tariff category (0 ts, 1 area, 2 time, 3 user, 4 comfort, 5 quality);
     * callers clone the list before they filter it.
     */
    public ArrayList<TariffEntry> getTariffEntries(int category) {
        // An existing category returns the live list. An out-of-range category gives a fresh empty
        // list, so adding to it changes nothing stored.
        return category < tariff.size() ? tariff.get(category) : new ArrayList<TariffEntry>();
    }

    public int getCount(int category) {
        return getTariffEntries(category).size();
    }

    /**
     * The entry at {@code index} of a category, or null.
     */
    public TariffEntry getEntry(int category, int index) {
        ArrayList<TariffEntry> entries = getTariffEntries(category);
        // Negative and too-large indexes both give null, which getLabel and toVfdType turn into ""
        // and 0.
        return index >= 0 && index < entries.size() ? entries.get(index) : null;
    }

    /**
     * Title of the tariff space whose bit is set in {@code tsFilter}.
     */
    public static String getLabel(long tsFilter) {
        TariffEntry entry = instance.getEntry(0, PrefsHelper.toInt(tsFilter));
        return entry == null ? "" : entry.getTitle();
    }

    /**
     * Valid-from mode of the time entry whose bit is set in {@code timeFilter} (0 = none).
     */
    public static int toVfdType(long timeFilter) {
        TariffEntry entry = instance.getEntry(2, PrefsHelper.toInt(timeFilter));
        return entry == null ? 0 : entry.getVfdType();
    }

    /**
     * The digits of a system code as a number, e.g. "5.2.1" gives 521.
     */
    public static int parseCode(String code) {
        // Non-digits are dropped, so "" or "v." gives 0. More digits than an int holds make
        // parseInt throw NumberFormatException.
        String digits = code.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    public Screen getScreen() {
        return screen;
    }

    public ArrayList<Screen2ListItem> getScreen2Items() {
        return screen2Items;
    }

    public ArrayList<Screen2Entry> getTopsellers() {
        return topsellers;
    }

    public int getFeatures() {
        return data.optInt("features");
    }

    public int getPv() {
        return data.optInt("pv");
    }

    public int[][] getOptions() {
        // Non-numeric cells read as 0; [[1,2],[3]] gives a ragged two-row array.
        JSONArray rows = array("options");
        int[][] options = new int[rows.length()][];
        for (int i = 0; i < rows.length(); i++) {
            JSONArray row = rows.optJSONArray(i);
            options[i] = new int[row.length()];
            for (int j = 0; j < row.length(); j++) {
                options[i][j] = row.optInt(j);
            }
        }
        return options;
    }

    public Kvp[] getKvps() {
        JSONArray ids = array("kvps");
        Kvp[] kvps = new Kvp[ids.length()];
        for (int i = 0; i < ids.length(); i++) {
            kvps[i] = new Kvp(ids.optInt(i));
        }
        return kvps;
    }

    public DepartureConfig[] getDepartureConfigs() {
        return departureConfigs;
    }

    public VbaConfig[] getVbaConfigs() {
        return vbaConfigs;
    }

    public Profile[] getProfiles() {
        return profiles;
    }

    public HsmConfig[] getLocalConfigs() {
        return localConfigs;
    }

    public HsmConfig[] getRegionalConfigs() {
        return regionalConfigs;
    }

    /** A configured link. */
    public static class Link {
        private final String url;

        Link(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    /** A KVP the journey planner searches in. */
    public static class Kvp {
        private final int kvpId;

        Kvp(int kvpId) {
            this.kvpId = kvpId;
        }

        public int getKvpId() {
            return kvpId;
        }
    }
}
