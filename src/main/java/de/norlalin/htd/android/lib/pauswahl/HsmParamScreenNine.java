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
 * Via input. It reads the HSM start selection, not a destination one, and stores it as the
 * ticket's via point.
 */
public class HsmParamScreenNine extends LocationInputFragment {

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

        // If start candidates exist, the first one replaces the current start. With none, the
        // earlier start, possibly null, becomes the via point.
        if (startPoints.size() > 0) {
            HsmSelection.setStart(startPoints.get(0));
        }

        AppState.getTicket().setViaPoint(HsmSelection.getStart());

        return ParamScreenFactory.createNextScreen(null, this);
    }

    @Override
    public LocationResolutionConfig onFinished() {
        return LocationResolutionConfig.createTyped(getContext(), getString(R.string.title_Start), 1);
    }

    @Override
    public String getScreenName() {
        return "InputZone";
    }
}
