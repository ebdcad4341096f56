/*
 * Lists route-based price-level results and leads from a picked route to parameter selection.
 * onActivityCreated builds a request from the shared selection in FragmentNavigator and sends it
 * as "generic.PreisstufenAuskunftProzess" while a progress dialog is shown. onResult turns
 * AuskunftResponseHandler.getRoutes() into list rows. onItemClick applies the chosen route to the
 * selection and then either opens the parameter fragment or first runs ItemLauncher. In that case
 * pendingRoute carries the route to onFinished.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ausk.Route;
import de.norlalin.htd.android.lib.dialog.DialogFactory;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.hsm.AuskunftResponseHandler;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.RequestTask;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;
import de.norlalin.htd.android.lib.pauswahl.obj.SelectionRequest;
import de.norlalin.htd.android.lib.navigation.bundle.ticket.TicketArguments;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.Callback;
import de.norlalin.htd.android.lib.util.ItemLauncher;
import de.norlalin.htd.android.lib.util.PrefsHelper;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.FragmentNavigator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 *
 * Seitenfragment fuer Preisstufendarstellung
 *
 */
public class PriceLevelFragment extends BaseFragment implements AdapterView.OnItemClickListener, NetworkCallback, Callback {
	private ListView listView = null;
	private Dialog progressDialog3 = null;
	/**
	 * Each row map holds "title" and "icon", the keys SimpleAdapter binds in showRoutes.
	 */
	protected ArrayList<HashMap<String, Object>> routeItems = new ArrayList<HashMap<String, Object>>();

	/**
	 * Once buildRequest clears this, later requests from this fragment instance never send a price
	 * level.
	 */
	private boolean useSelectedArea = true;

	/**
	 * -1 when no ACTIVE_KVP preference is stored; used as client id and by the launcher.
	 */
	private int activeKvp;

	/**
	 * Set only in onItemClick when applyRoute returns false, and read back in onFinished.
	 */
	private de.norlalin.htd.android.lib.ausk.Route pendingRoute;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		AppLog.info("SelectErmitteln", "onCreateView()");

		View v = inflater.inflate(R.layout.frag_list, container, false);

		this.listView = (ListView) v.findViewById(R.id.main_listview);
		this.listView.setOnItemClickListener(this);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Must be read before buildRequest, which copies it into the request.
		activeKvp = PrefsHelper.getPreferences().getInt("ACTIVE_KVP", -1);

		SelectionRequest request = buildRequest();
		// Asynchronous; the routes arrive later through onResult.
		requestPriceLevels(request);
	}

	@Override
	public void hideProgress() {
		if (progressDialog3 != null) {
			progressDialog3.dismiss();
			// Clearing the field makes a second call do nothing instead of dismissing again.
			progressDialog3 = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		AppLog.verbose("SelectErmitteln", "onResume");

		// Zugang zu screenArgs/ Aktuelles Ticket
		String currTicket = null;
		Bundle screenArgs = getArguments();
		if(screenArgs != null) {
			// Restores the serialized selection before showRoutes reads filters[0] from it.
			currTicket = TicketArguments.fromBundle(screenArgs).getCurrTicket();
		}

		if(currTicket != null) {
            FragmentNavigator.getSelection().deserialize(currTicket);
        }

		// On the first resume routeItems is still empty, so the list stays blank until onResult
		// fills it.
		showRoutes(getContext());
	}

	private void showRoutes(Context context) {
		if (context != null) {
			// Rebuilt each time because onResult replaces routeItems with a new list object.
			SimpleAdapter adapter3 = new SimpleAdapter(context, routeItems, R.layout.menu_row_2_lines, new String[]{"title", "icon"}, new int[]{R.id.txt_title, R.id.img_user});
			listView.setAdapter(adapter3);

			// Title comes from the first filter value as an int, with screen level 1.
			setHeaderTitle(AppConfig.getInstance(context).getScreenTitle(PrefsHelper
					.toInt(FragmentNavigator.getSelection().filters[0]), 1));
		}
	}

	@Override
	public void onResult(String result) {
		// Only this fragment's own process key is handled; other results are ignored.
		if (result.compareTo("generic.PreisstufenAuskunftProzess") == 0) {
            String reason = AppState.getLastError();

            // A stored error shows a dialog and leaves the current rows unchanged.
            if (StringUtils.isNotEmpty(reason)) {
                ErrorDialogModel model = new ErrorDialogModel.ErrorDialogBuilder()
                                                .setContext(getActivity())
                                                .setTitle(result)
                                                .setMessage(reason)
                                                .setFallbackMessage(getString(R.string.err_keine_Ergebnisse))
                                                .build();

                DialogFactory.ErrorDialogs.showErrorDialog(model);

            } else {
                AppLog.error("SelectErmitteln", "PSA done!");

                // A fresh list replaces the old one, so repeated results do not add duplicates.
                // Rows keep the order of getRoutes(), which onItemClick relies on when it indexes
                // by position.
                routeItems = new ArrayList<HashMap<String, Object>>();

                Iterator<Route> it = AuskunftResponseHandler.getRoutes().iterator();
                while (it.hasNext()) {
                    Route route = it.next();

                    HashMap<String, Object> item = new HashMap<String, Object>();
                    item.put("icon", R.drawable.ic_eintrag);
                    item.put("title", route.getTitle());

                    routeItems.add(item);
                }

                showRoutes(getContext());
            }
        }
	}

	private void requestPriceLevels(SelectionRequest request) {
		RequestTask dataTransfer = new RequestTask(this, "generic.PreisstufenAuskunftProzess");

		// Kept so hideProgress can dismiss it later.
		progressDialog3 = DialogFactory.ProgressDialogs.showWorkingDialog(getContext());

		// The built request string is the only real argument; the other two are passed as null.
		dataTransfer.execute(AuskunftResponseHandler.buildRequestString(request), null, null);
	}

	private SelectionRequest buildRequest() {
		// Request bauen
		SelectionRequest request = new SelectionRequest();
		request.setClientId(activeKvp);

		// Start and destination: place texts (filter values 7 and 8) and stops.
		request.setOrtVonText(FragmentNavigator.getSelection().filterValues[7]);
		request.setHstVon(FragmentNavigator.getSelection().fromHst);

		request.setOrtNach(FragmentNavigator.getSelection().filterValues[8]);
		request.setHstNach(FragmentNavigator.getSelection().toHst);

        // A price level is sent only when parameter 1 is set and the flag still allows it. It is
        // the stored filter value plus one, so "2" is sent as 3. Otherwise -1 is sent.
        if (FragmentNavigator.getSelection().paramSet[1]
                && useSelectedArea) {
            request.setPreisstufe(PrefsHelper.toInt(FragmentNavigator.getSelection().filters[1])+1);
        } else {
            // Clearing the flag makes all later builds send -1 as well.
            useSelectedArea = false;
            request.setPreisstufe(-1);
        }

		return request;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position,
							long arg3) {

		AppLog.error("SelectErmitteln", ((Route) AuskunftResponseHandler.getRoutes().get(position)).getTitle());

		// The click position is used directly as an index into the handler's route list.
		Route route = (Route) AuskunftResponseHandler.getRoutes().get(position);

        // A false result means the route's pv first needs ItemLauncher. This fragment is passed in
        // as the Callback, and its onFinished finishes the step.
        boolean hasPrm = FragmentNavigator.getSelection().applyRoute(route.getProdParams(),
				route.getPv(), route.getVias(), 2);

        if(!hasPrm) {
			this.pendingRoute = route;
			ItemLauncher launcher = new ItemLauncher(this.getActivity(), this);
			launcher.launchForPv(this.activeKvp, route.getPv());
		} else {
            showFragment(ParamSelector.selectParamFragment(null, this));
        }
	}

	@Override
	public void onFinished() {

        // Requires pendingRoute from onItemClick. The route is applied again with the same
        // arguments before parameter selection opens.
        FragmentNavigator.getSelection().applyRoute(pendingRoute.getProdParams(),
				pendingRoute.getPv(), pendingRoute.getVias(), 2);

        showFragment(ParamSelector.selectParamFragment(null, this));
	}

    @Override
    public String getScreenName() {
		// The same string is used as the log tag throughout this fragment.
		return "SelectErmitteln";
    }
}
