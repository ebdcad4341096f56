/*
 * When the request carries a comfort value, selects the first tariff entry whose name starts with
 * it; otherwise the base class finishes as usual.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.widget.AdapterView;

import de.norlalin.htd.android.lib.pauswahl.base.BaseSelectionFragment;
import de.norlalin.htd.android.lib.util.TariffEntry;

/**
 *
 * Seitenfragment fuer Komfortauswahl
 *
 */
public class ComfortSelectionFragment extends BaseSelectionFragment implements AdapterView.OnItemClickListener {

	public ComfortSelectionFragment() {
        super(4);
    }

    @Override
    public String getScreenName() {
        return "SelectComf";
    }

    @Override
    public void onFinished() {
        // Zugang zu screenArgs/ Geforderter Komfort
        if(request != null && request.getComfort() != null) {
            String comfort = request.getComfort();
            for(TariffEntry entry : entries) {
                // Prefix match in list order, so the first fitting entry wins. An empty comfort
                // string matches the first entry.
                if(entry.getName().startsWith(comfort)) {
                    selectEntry(entry, true);
                    return;
                }
            }
        }

        // Reached without a request, without a comfort value, or when no name matches.
        super.onFinished();
    }
}
