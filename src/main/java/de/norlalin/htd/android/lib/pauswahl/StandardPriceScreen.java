/*
 * Selection list for ticket parameter 11, the price level; because 11 is above 5, the name of the
 * chosen entry is stored as text too.
 */
package de.norlalin.htd.android.lib.pauswahl;

import de.norlalin.htd.android.lib.pauswahl.base.BaseSelectionFragment;

/**
 * Seitenfragment fuer Preisstufeauswahl (Parameter 11)
 */
public class StandardPriceScreen extends BaseSelectionFragment {

    public StandardPriceScreen() {
        super(11);
    }

    @Override
    public String getScreenName() {
        return "SelectPrice";
    }
}
