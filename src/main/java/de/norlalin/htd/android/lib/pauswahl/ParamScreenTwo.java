/*
 * Selection list for ticket parameter 2; BaseSelectionFragment does the filtering, the listing and
 * the storing of the choice.
 */
package de.norlalin.htd.android.lib.pauswahl;

import de.norlalin.htd.android.lib.pauswahl.base.BaseSelectionFragment;

/**
 * Seitenfragment fuer Produktauswahl (Parameter 2)
 */
public class ParamScreenTwo extends BaseSelectionFragment {

    public ParamScreenTwo() {
        super(2);
    }

    @Override
    public String getScreenName() {
        return "SelectTime";
    }
}
