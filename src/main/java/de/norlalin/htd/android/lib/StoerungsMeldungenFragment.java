/*
 * Shows the service disruption messages of the active region, whose id comes from the ACTIVE_KVP
 * preference, and starts a new download each time the activity is created. The cached messages
 * from the database are shown at once; onResult redraws from the database when the request
 * succeeds or shows an error dialog. showOutages rebuilds the rows through onFinished and chooses
 * between a placeholder with clicks off and the message rows. Tapping a message opens a dialog or
 * StoerungsMeldungenWebFragment.
 */
package de.norlalin.htd.android.lib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import de.norlalin.htd.android.lib.ausk.Message;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.dialog.DialogFactory;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.network.HttpRequestStarter;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.data.RequestParams;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.DateFormatter;
import de.norlalin.htd.android.lib.util.PrefsHelper;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class StoerungsMeldungenFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, NetworkCallback {
	/** Arraylist with all outages */
	ArrayList<HashMap<String, Object>> outages = new ArrayList<HashMap<String, Object>>();

	/** Content List View */
	ListView listView = null;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.norlalin.htd.android.lib.BaseFragment#onCreateView(android.view.LayoutInflater
	 * , android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		final View view = inflater.inflate(R.layout.frag_list, container, false);
		listView = (ListView) view.findViewById(R.id.main_listview);
		return view;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.norlalin.htd.android.lib.BaseFragment#onActivityCreated(android.os
	 * .Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// -1 when no active region is stored; that value is then used unchanged in both the
		// database query and the request.
		int kvpId = PrefsHelper.getPreferences().getInt("ACTIVE_KVP", -1);
		boolean update = false;
		final DatabaseHelper db = DatabaseHelper.getInstance(getActivity());
		// update becomes true only when the database holds no messages for this kvp.
		if (db.getMessages(kvpId).size() == 0) {
			update = true;
		}
		RequestParams.RequestBuilder builder = new RequestParams.RequestBuilder()
				.setCallback(this)
				.setProcess("generic.DownloadProzess")
				.setData("<downloadStoerungsmeldung kvpId=\"" + kvpId + "\"/>")
				.setIdlingHost(getIdlingHost());
		// Without progress only when cached messages exist. The request itself
		// starts either way.
		if (!update) {
			builder.showProgress(false);
		}
		HttpRequestStarter.start(builder.build());
		// The cached messages are drawn at once, before the response arrives.
		showOutages();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norlalin.htd.android.lib.BaseFragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		setHeaderTitle(getString(R.string.menu_Stoerungen));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norlalin.htd.android.lib.BaseFragment#getScreenName()
	 */
	@Override
	protected String getScreenName() {
		return "StoerungsMeldungen";
	}

	@Override
	public void onResult(String process) {
		String err = AppState.getLastError();
		// On error only the dialog is shown and the list is not redrawn; the activity check guards
		// only the success path.
		if (err.length() != 0) {
			DialogFactory.ErrorDialogs.showErrorDialog(new ErrorDialogModel.ErrorDialogBuilder()
					.setContext(getActivity())
					.setTitle(process)
					.setMessage(err)
					.build());
		} else if (getActivity() != null) {
			showOutages();
		}
	}

	/**
	 * Rebuilds outages from the database on every call, in the order getMessages returns them,
	 * with timestamps formatted by DateFormatter.
	 */
	private void onFinished() {
		outages = new ArrayList<HashMap<String, Object>>();

		int kvpId = PrefsHelper.getPreferences().getInt("ACTIVE_KVP", -1);

		final DatabaseHelper db = DatabaseHelper.getInstance(getActivity());
		for (final Message msg : db.getMessages(kvpId)) {
			final String date = DateFormatter.formatDate(msg.getTimestamp());
			final HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("datetime", date);
			item.put("text", msg.getMessage());
			item.put("stoer_obj", msg);
			outages.add(item);
		}
	}

	private void showOutages() {
		onFinished();

		if (outages.size() == 0) {
			// The placeholder rows from entries show only their title; clicks are switched off so
			// they cannot be tapped, and flagEnabled is true exactly while the placeholder is
			// shown.
			ensureEntriesPlaceholder();
			flagEnabled = true;

			final SimpleAdapter sortedAdapter = new SimpleAdapter(
					getActivity(), entries, R.layout.menu_row_text_only,
					new String[] { "title" }, new int[] { R.id.txt_title });
			listView.setAdapter(sortedAdapter);
			listView.setOnItemClickListener(null);
		} else {
			final SimpleAdapter sortedAdapter = new SimpleAdapter(
					getActivity(), outages, R.layout.stoermeld_listitem,
					new String[] { "datetime", "text" }, new int[] {
							R.id.text1, R.id.text_stoermeld });
			flagEnabled = false;
			listView.setAdapter(sortedAdapter);
			listView.setOnItemClickListener(this);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget
	 * .AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// The Message stored under "stoer_obj" in onFinished.
		final Message msg = (Message) outages.get(position).get("stoer_obj");

		// With neither HTML nor URL the plain text goes into a dialog; otherwise the web fragment
		// opens, which prefers the URL.
		if (!StringUtils.isNotBlank(msg.getHtmlContent()) && !StringUtils.isNotBlank(msg.getUrl())) {
			DialogFactory.MessageDialogs.showMessageDialog(getActivity(), msg.getMessage());
		} else {
			final StoerungsMeldungenWebFragment subHandler = new StoerungsMeldungenWebFragment(msg);
			subHandler.setTitle2(getResources().getString(R.string.lbl_Stoerungsmeldung));
			showFragment(subHandler);
		}
	}
}
