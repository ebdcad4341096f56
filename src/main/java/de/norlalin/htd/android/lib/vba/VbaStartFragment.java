/*
 * Start-point step of the VBA flow: when input finishes, wraps the handler's current start point
 * in a LocationResolution titled with the start title, and supplies the handler's screen 10 as its
 * result fragment.
 */
package de.norlalin.htd.android.lib.vba;

import android.support.v4.app.Fragment;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ausk.AuskunftFragment;
import de.norlalin.htd.android.lib.ausk.ortsaufloesung.LocationResolution;
import de.norlalin.htd.android.lib.hsm.AuskunftResponseHandler;

public class VbaStartFragment extends AuskunftFragment {
    @Override
    public Fragment createResultFragment() {
        return AuskunftResponseHandler.createScreen(10);
    }

    @Override
    public LocationResolution onFinished() {
        String title = this.getString(R.string.title_Start);
        return LocationResolution.createAt(this.getContext(), title, 1, AuskunftResponseHandler.getStart());
    }

    @Override
    public String getScreenName() {
        return "VBAStart";
    }
}
