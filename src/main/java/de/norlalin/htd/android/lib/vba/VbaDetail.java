/*
 * Shows the connection picked in the journey planner's result list as one row per leg, with line,
 * times, stops and optional stopovers. onCreateView takes the selected connection from
 * AuskunftResponseHandler, writes the route header and builds the rows through showLegs. A tap on
 * a walking leg opens walking directions in another app. A tap on any other leg flips that leg's
 * stopover flag and rebuilds every row. The buy button hands navigation back to
 * AuskunftResponseHandler. The legs are the connection's own objects, so a toggled flag stays on
 * the leg after the list is rebuilt.
 */
package de.norlalin.htd.android.lib.vba;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.api.ServerUrls;
import de.norlalin.htd.android.lib.ausk.RouteEndpointText;
import de.norlalin.htd.android.lib.ausk.Teilstrecke;
import de.norlalin.htd.android.lib.ausk.Verbindung;
import de.norlalin.htd.android.lib.client.dao.Vehicle;
import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.hsm.AuskunftResponseHandler;
import de.norlalin.htd.android.lib.util.DateFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * The selected connection leg by leg. Tapping a walk opens walking directions, tapping a ride
 * shows or hides its stopovers; the button buys a ticket for the connection.
 */
public class VbaDetail extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    private ListView legList;
    /**
     * Holds the legs in the order showLegs adds its rows, so onItemClick can map a row position
     * straight to its leg.
     */
    private List<Teilstrecke> legs;

    public static VbaDetail newInstance() {
        return new VbaDetail();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.journey_vba_detail, container, false);
        // A negative selected index, such as -1, falls back to the first connection in the list.
        Verbindung verbindung = AuskunftResponseHandler.getVerbindungen().get(Math.max(AuskunftResponseHandler.getSelectedIndex(), 0));
        legs = verbindung.getTeilstrecken();
        RouteEndpointText route = new RouteEndpointText(verbindung.getProduktParameter());
        ((TextView) view.findViewById(R.id.journey_detail_route)).setText(verbindung.getTitle() + "\n" + route.getStartText() + " - " + route.getZielText());
        legList = (ListView) view.findViewById(R.id.journey_detail_legs);
        legList.setOnItemClickListener(this);
        view.findViewById(R.id.journey_detail_buy).setOnClickListener(this);
        // Must run after legs and legList are set, because showLegs reads both.
        showLegs();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setHeaderTitle(getString(R.string.journey_title_detail));
    }

    private void showLegs() {
        List<HashMap<String, Object>> rows = new ArrayList<>();
        for (Teilstrecke leg : legs) {
            HashMap<String, Object> row = new HashMap<>();
            Vehicle vehicle = leg.getVehicle();
            row.put("icon", vehicle.getIcon());
            // Trimming drops the extra space when the type text or the line is empty; for example
            // "" plus " " plus "4" gives "4".
            String line = (vehicle.getTypeText() + " " + vehicle.getLine()).trim();
            if (!TextUtils.isEmpty(vehicle.getDirection()))
                line += " " + getString(R.string.journey_richtung, vehicle.getDirection());
            row.put("line", line);
            row.put("from", formatTime(leg.getTimeStartReal(), leg.getTimeStartPlan()) + "  " + leg.getStart().getPointText());
            // A leg without a destination point gets an empty destination column instead of a time
            // and stop.
            row.put("to", leg.getZiel() == null ? "" : formatTime(leg.getTimeZielReal(), leg.getTimeZielPlan()) + "  " + leg.getZiel().getPointText());
            StringBuilder stops = new StringBuilder();
            // Each stopover line ends in a newline; the trim below removes the last one. A leg
            // with its flag off gets an empty stops text.
            if (leg.isShowZwischenhalte())
                for (Point via : leg.getZwischenhalte())
                    stops.append(formatTime(via.getTimeStampIst(), via.getTimeStampSoll())).append("  ").append(via.getPointText()).append('\n');
            row.put("stops", stops.toString().trim());
            rows.add(row);
        }
        // The key array and the view id array are paired by position, so adding a column means
        // extending both in the same order.
        legList.setAdapter(new SimpleAdapter(getActivity(), rows, R.layout.journey_teilstrecke_item,
                new String[]{"icon", "line", "from", "to", "stops"},
                new int[]{R.id.journey_leg_icon, R.id.journey_leg_line, R.id.journey_leg_from, R.id.journey_leg_to, R.id.journey_leg_stops}));
    }

    /**
     * The planned time, followed by the real time in brackets when they differ; "" without a time.
     */
    private String formatTime(Calendar real, Calendar plan) {
        // Without a real time, the planned time or "" is used. With both times, the planned time
        // is shown and the real time follows in brackets only when they differ.
        if (real == null)
            return plan == null ? "" : DateFormatter.formatTime(plan);
        String time = DateFormatter.formatTime(plan == null ? real : plan);
        // Times are compared as instants in milliseconds, so equal instants count as on time even
        // if their calendars differ in zone.
        if (plan != null && real.getTimeInMillis() != plan.getTimeInMillis())
            time += " (" + DateFormatter.formatTime(real) + ")";
        return time;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Teilstrecke leg = legs.get(position);
        if (leg.getVehicle().getTypeCode() == Vehicle.ID_FUSSWEG) {
            // The URL is built from the leg and passed to whichever app handles ACTION_VIEW for
            // it.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ServerUrls.StoreAndMapUrls.getWalkingDirectionsUrl(leg))));
        } else {
            // Flips the flag on the shared leg object and rebuilds every row, so the new state
            // shows at once and stays on the leg.
            leg.showZwischenhalte(!leg.isShowZwischenhalte());
            showLegs();
        }
    }

    @Override
    public void onClick(View v) {
        AuskunftResponseHandler.applyNavigation(getNavigationHost(), false);
    }

    @Override
    protected String getScreenName() {
        return "VBADetail";
    }
}
