/*
 * Selection list for ticket parameter 0, the tariff system; the filtering, listing and storing
 * come from BaseSelectionFragment.
 */
package de.norlalin.htd.android.lib.pauswahl;

import de.norlalin.htd.android.lib.pauswahl.base.BaseSelectionFragment;

/**
 * Seitenfragment fuer Tarifsystemauswahl (Parameter 0)
 */
public class ParamScreenZero extends BaseSelectionFragment {

    public ParamScreenZero() {
        super(0);
    }

    @Override
    public String getScreenName() {
        return "SelectTs";
    }
}
