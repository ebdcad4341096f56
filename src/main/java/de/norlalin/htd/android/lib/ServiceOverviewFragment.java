/*
 * Service menu with three fixed rows, each an icon and a title from resources. onResume rebuilds
 * the rows and a new SimpleAdapter each time, which needs the list view created in onCreateView.
 * Only the night-timetable row reacts to a tap: it opens NightTimetableFragment with that title
 * and the night service URL.
 */
package de.norlalin.htd.android.lib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import de.norlalin.htd.android.lib.api.ServerUrls;
import de.norlalin.htd.android.lib.util.AppLog;

import java.util.ArrayList;
import java.util.HashMap;

public class ServiceOverviewFragment extends BaseFragment implements
		AdapterView.OnItemClickListener {

	/**
	 * Each row map has the keys "icon" (drawable id) and "title" (text), matching the from array
	 * of the adapter in onResume.
	 */
	private ArrayList<HashMap<String, Object>> overviewItems = new ArrayList<HashMap<String, Object>>();
	private ListView listView = null;

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norlalin.htd.android.lib.BaseFragment#onCreateView(android.view.LayoutInflater,
	 * android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		AppLog.info("ServiceOverviewFragment", "onCreateView");
		final View view = inflater.inflate(R.layout.frag_list, container, false);
		listView = (ListView) view.findViewById(R.id.main_listview);
		listView.setOnItemClickListener(this);
		return view;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget
	 * .AdapterView<?>, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Rows are told apart by title text, compared case-insensitively with the resource; the
		// other two rows do nothing on a tap.
		final String title = (String) overviewItems.get(position).get("title");
		if (title
				.equalsIgnoreCase(getText(R.string.menu_service_nachtfahrplan)
						.toString())) {
			onFinished();
		}
	}

	/**
	 * Title and URL are set on the new fragment before it is shown.
	 */
	private void onFinished() {
		final NightTimetableFragment fragment = new NightTimetableFragment();
		fragment.setTitleText(getString(R.string.menu_service_nachtfahrplan));
		fragment.setUrl(ServerUrls.KvbLinks.getNightServiceUrl());
		showFragment(fragment);
	}

	private void loadItems() {
		// A new list on each call, so repeated resumes do not accumulate rows.
		overviewItems = new ArrayList<HashMap<String, Object>>();
		// Each pair is a drawable id and a string id; the array order is the row order.
		final int[][] viewData = new int[][] {
				{ R.drawable.icm_doc, R.string.menu_service_nachtfahrplan },
				{ R.drawable.icm_servicepoint, R.string.menu_service_kundencenter },
				{ R.drawable.icm_servicepoint, R.string.menu_service_vertriebsstellen },
		};

		for (final int[] resIds : viewData) {
			final HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("icon", resIds[0]);
			item.put("title", getText(resIds[1]).toString());
			overviewItems.add(item);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norlalin.htd.android.lib.BaseFragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		AppLog.info("ServiceOverviewFragment", "onResume()");
		loadItems();
		// Maps "title" to txt_title and "icon" to img_user in each menu_row.
		final SimpleAdapter sortedAdapter = new SimpleAdapter(getActivity(),
				overviewItems, R.layout.menu_row, new String[] { "title",
						"icon" }, new int[] { R.id.txt_title, R.id.img_user });
		listView.setAdapter(sortedAdapter);
		setHeaderTitle(getString(R.string.menu_service_title));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norlalin.htd.android.lib.BaseFragment#getScreenName()
	 */
	@Override
	protected String getScreenName() {
		return "ServiceOverviewFragment";
	}

}
