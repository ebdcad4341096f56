package de.norlalin.htd.android.lib.pauswahl;

/**
 * Price level screen (parameter 11) of the known KVPs whose system code is above their threshold.
 */
public class KvpPriceScreen extends StandardPriceScreen {

    @Override
    public String getScreenName() {
        return "SelectKvpPrice";
    }
}
