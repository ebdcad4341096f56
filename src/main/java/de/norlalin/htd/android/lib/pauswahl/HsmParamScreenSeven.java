package de.norlalin.htd.android.lib.pauswahl;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import de.norlalin.htd.android.lib.AppState;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ausk.LocationInputFragment;
import de.norlalin.htd.android.lib.ausk.ortsaufloesung.LocationResolutionConfig;
import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.hsm.HsmSelection;
import de.norlalin.htd.android.lib.navigation.bundle.ticket.TicketArguments;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamScreenFactory;

import java.util.List;

/**
 * Start location input. The chosen HSM start becomes the ticket's start point.
 */
public class HsmParamScreenSeven extends LocationInputFragment {

    @Override
    public void onStop() {
        super.onStop();

        // The HSM selection is cleared whenever this screen stops, so a pick does not carry over
        // into a later visit.
        HsmSelection.reset();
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
            AppState.getTicket().deserialize(keyId);
        }

        List<Point> startPoints = HsmSelection.getStartPoints();

        // If start candidates exist, the first one replaces any earlier start. With none, whatever
        // start was already set is used, which may be null.
        if (startPoints.size() > 0) {
            HsmSelection.setStart(startPoints.get(0));
        }

        AppState.getTicket().setStartPoint(HsmSelection.getStart());

        return ParamScreenFactory.createNextScreen(null, this);
    }

    @Override
    public LocationResolutionConfig onFinished() {
        return LocationResolutionConfig.createTyped(getContext(), getString(R.string.title_Start), 1);
    }

    @Override
    public String getScreenName() {
        return "InputStart";
    }
}
