/*
 * Location screen that stores a point as the ticket's via point. On creating the result fragment,
 * it restores the ticket from the arguments and takes the first of getStartPoints() as start if
 * the list is not empty. It then sets getStart() as the via point and asks ParamSelector for the
 * next screen. Its resolution is typed 1 under the start title.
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

public class HsmParamScreenNine extends AuskunftFragment {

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

        // With no start points, the start already held in AuskunftResponseHandler is used.
        if (startPoints.size() > 0) {
            AuskunftResponseHandler.setStart(startPoints.get(0));
        }

        FragmentNavigator.getSelection().setViaPoint(AuskunftResponseHandler.getStart());

        return ParamSelector.selectParamFragment(null, this);
    }

    @Override
    public LocationResolution onFinished() {
        return LocationResolution.createTyped(getContext(), getString(R.string.title_Start), 1);
    }

    @Override
    public String getScreenName() {
        return "InputZone";
    }
}
