/*
 * Location screen for the ticket's start point. It follows the same flow as the via screen but
 * writes setStartPoint. It also resets AuskunftResponseHandler each time it stops.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import de.norlalin.htd.android.lib.FragmentNavigator;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ausk.AuskunftFragment;
import de.norlalin.htd.android.lib.ausk.ortsaufloesung.LocationResolution;
import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.hsm.AuskunftResponseHandler;
import de.norlalin.htd.android.lib.navigation.bundle.ticket.TicketArguments;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;

import java.util.List;

public class HsmParamScreenSeven extends AuskunftFragment {

    @Override
    public void onStop() {
        // After the base stop handling, the shared state of AuskunftResponseHandler, which the
        // other location screens in this package also read, is reset.
        super.onStop();

        AuskunftResponseHandler.reset();
    }

    @Override
    public Fragment createResultFragment() {

        // Arguments auslesen
        Bundle args = getArguments();
        String keyId = null;
        if (args != null) {
            TicketArguments ticketArgs = TicketArguments.fromBundle(args);
            keyId = ticketArgs.getCurrTicket();
        }

        if (keyId != null) {
            FragmentNavigator.getSelection().deserialize(keyId);
        }

        List<Point> startPoints = AuskunftResponseHandler.getStartPoints();

        // An empty list keeps the start the handler already holds, and that value is what
        // setStartPoint receives.
        if (startPoints.size() > 0) {
            AuskunftResponseHandler.setStart(startPoints.get(0));
        }

        FragmentNavigator.getSelection().setStartPoint(AuskunftResponseHandler.getStart());

        return ParamSelector.selectParamFragment(null, this);
    }

    @Override
    public LocationResolution onFinished() {
        return LocationResolution.createTyped(getContext(), getString(R.string.title_Start), 1);
    }

    @Override
    public String getScreenName() {
        return "InputStart";
    }
}
