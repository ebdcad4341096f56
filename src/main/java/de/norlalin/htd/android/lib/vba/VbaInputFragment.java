/*
 * Destination step of the connection search. Its result screen comes from
 * AuskunftResponseHandler.createScreen(10). Finishing starts a location resolution under the
 * destination label, begun from the handler's current destination.
 */
package de.norlalin.htd.android.lib.vba;

import android.support.v4.app.Fragment;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ausk.AuskunftFragment;
import de.norlalin.htd.android.lib.ausk.ortsaufloesung.LocationResolution;
import de.norlalin.htd.android.lib.hsm.AuskunftResponseHandler;

/**
 * Picks the destination of a connection search and resolves it against the current destination.
 */
public class VbaInputFragment extends AuskunftFragment {
    @Override
    public Fragment createResultFragment() {
        return AuskunftResponseHandler.createScreen(10);
    }

    @Override
    public LocationResolution onFinished() {
        return LocationResolution.createAt(this.getContext(), this.getString(R.string.title_Ziel), 2, AuskunftResponseHandler.getZiel());
    }

    @Override
    public String getScreenName() {
        return "VBAZiel";
    }
}
