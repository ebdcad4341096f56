/*
 * When the request names an area, selects the matching tariff entry and stops; otherwise it falls
 * back to the base class's finishing step.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.widget.AdapterView;

import de.norlalin.htd.android.lib.pauswahl.base.BaseSelectionFragment;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.TariffEntry;

/**
 *
 * Seitenfragment fuer Bereichsauswahl
 *
 */
public class AreaSelectionFragment extends BaseSelectionFragment implements AdapterView.OnItemClickListener {

	public AreaSelectionFragment() {
        super(1);
    }

    @Override
    public String getScreenName() {
        return "SelectArea";
    }

    @Override
    public void onFinished() {
        // Zugang zu screenArgs/ Geforderter Bereich
        if(request != null && StringUtils.isNotEmpty(request.getArea()) && entries != null && !entries.isEmpty()) {
            String area = request.getArea();
            // An area longer than one character is matched as a prefix, and entries with "(" are
            // skipped. For example, "12" selects "1 2 Zonen" because spaces are removed first. A
            // single character must equal the whole space-free name.
            boolean isMultiMode = area.length() > 1;
            for(TariffEntry entry : entries) {
                if(isMultiMode) {
                    if(entry.getName().replace(" ", "").startsWith(area) && !entry.getName().contains("(")) {
                        selectEntry(entry, true);
                        // Returning here skips super.onFinished, so only the first match counts.
                        return;
                    }
                } else {
                    if(entry.getName().replace(" ", "").equals(area)) {
                        selectEntry(entry, true);
                        return;
                    }
                }
            }
        }

        // Reached with no request, an empty area, no entries or no match.
        super.onFinished();
    }
}
