/*
 * Location screen for the ticket's destination, built on AuskunftFragment. When a result fragment
 * is requested, it restores the ticket from the arguments and takes the first point of
 * getZielPoints() as the destination if there is one. It then stores getZiel() as the ticket's to
 * point and asks ParamSelector for the next screen.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.norlalin.htd.android.lib.FragmentNavigator;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ausk.AuskunftFragment;
import de.norlalin.htd.android.lib.ausk.ortsaufloesung.LocationResolution;
import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.hsm.AuskunftResponseHandler;
import de.norlalin.htd.android.lib.navigation.bundle.ticket.TicketArguments;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;

import java.util.List;

public class HsmParamScreenEight extends AuskunftFragment {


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

        List<Point> zielPoints = AuskunftResponseHandler.getZielPoints();

        // With an empty list, the destination already held by AuskunftResponseHandler is kept and
        // used below.
        if (zielPoints.size() > 0) {
            AuskunftResponseHandler.setZiel(zielPoints.get(0));
        }

        FragmentNavigator.getSelection().setToPoint(AuskunftResponseHandler.getZiel());

        return ParamSelector.selectParamFragment(null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The base view is built first and only then is any selected point removed, so the screen
        // opens with nothing selected.
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // alles deselektieren
        removeSelectedPoint();

        return v;
    }

    @Override
    public LocationResolution onFinished() {
        return LocationResolution.createTyped(getContext(), getString(R.string.title_Ziel), 2);
    }
    @Override
    public String getScreenName() {
        return "InputZiel";
    }

}
