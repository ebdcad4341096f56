package de.norlalin.htd.android.lib.util;

import org.json.JSONObject;

/**
 * One entry of a tariff category of the region configuration. The entry at list position i
 * stands for filter bit i.
 */
public class TariffEntry extends SelectableItem {

    public final int id;
    public final int tariffSpace;
    public final String multiLabel;
    private final int index;
    private final String name;
    private final String title;
    private final String singleLabel;
    private final int count;
    private final int priceCount;
    private final int vfdType;
    private final int serviceFlags;
    private final int optionFlags;

    TariffEntry(int index, JSONObject o) {
        this.index = index;
        id = o.optInt("id");
        name = o.optString("name");
        title = o.optString("title", name);
        tariffSpace = o.optInt("tariffSpace");
        singleLabel = o.optString("single", name);
        multiLabel = o.optString("multi", name);
        count = o.optInt("count");
        priceCount = o.optInt("prices");
        vfdType = o.optInt("vfd");
        serviceFlags = o.optInt("service");
        optionFlags = o.optInt("option");
    }

    public String getName() {
        return name;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public int getIndex() {
        return index;
    }

    /** The filter bit of this entry. */
    public long getValue() {
        return 1L << index;
    }

    /** Number of travel points the entry needs (2 = price levels between start and destination). */
    public int getCount() {
        return count;
    }

    public int getPriceCount() {
        return priceCount;
    }

    public String getSingleLabel() {
        return singleLabel;
    }

    /** Start/destination input the entry needs (0x13: by stop search). */
    public int getServiceFlags() {
        return serviceFlags;
    }

    /** Via/zone input the entry needs (0x13: by stop search). */
    public int getOptionFlags() {
        return optionFlags;
    }

    int getVfdType() {
        return vfdType;
    }
}
