package de.norlalin.htd.android.lib.pauswahl;

import de.norlalin.htd.android.lib.pauswahl.base.BaseSelectionFragment;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.TariffEntry;

/**
 * Seitenfragment fuer Qualitaetsauswahl (Parameter 5). With the argument "preselect" (a zone
 * name, see ParamScreenFactory) the entry of that name is chosen without showing the list.
 */
public class KvpParamScreen extends BaseSelectionFragment {

    public KvpParamScreen() {
        super(5);
    }

    @Override
    public String getScreenName() {
        return "SelectQual";
    }

    @Override
    public void onFinished() {
        String name = getArguments() == null ? null : getArguments().getString("preselect");
        if (StringUtils.isNotEmpty(name)) {
            for (TariffEntry entry : entries) {
                if (name.equals(entry.getName())) {
                    selectEntry(entry, true);
                    return;
                }
            }
        }
        super.onFinished();
    }
}
