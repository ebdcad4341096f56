/*
 * Selection list for ticket parameter 3, the user type; BaseSelectionFragment provides the
 * filtering, the list and the stored choice.
 */
package de.norlalin.htd.android.lib.pauswahl;

import de.norlalin.htd.android.lib.pauswahl.base.BaseSelectionFragment;

/**
 * Seitenfragment fuer Nutzertypauswahl (Parameter 3)
 */
public class ParamScreenThree extends BaseSelectionFragment {

    public ParamScreenThree() {
        super(3);
    }

    @Override
    public String getScreenName() {
        return "SelectUser";
    }
}
