/*
 * Lists five fixed help topics and opens the web page of a tapped one in a NightTimetableFragment.
 * The labels are read from resources in the order of ROWS. The tapped label serves as the page
 * title and as the key for HelpUrls.getMenuLinkUrl, so changing a resource text changes which link
 * is found.
 */
package de.norlalin.htd.android.lib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.norlalin.htd.android.lib.api.ServerUrls;

import java.util.ArrayList;

/**
 * Help menu: FAQ, contact, imprint, privacy and AGB, each opened as a web page.
 */
public class HelpFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	private static final int[] ROWS = {R.string.menu_FAQ, R.string.menu_Kontakt, R.string.menu_Impressum,
			R.string.menu_DS, R.string.menu_AGB};

	/**
	 * Cleared and refilled in each onCreateView, so a recreated view does not list the rows twice;
	 * onItemClick reads the label from here by position.
	 */
	private final ArrayList<String> rows = new ArrayList<>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		final View view = inflater.inflate(R.layout.frag_list, container, false);
		rows.clear();
		for (int row : ROWS) {
			rows.add(getString(row));
		}
		final ListView listView = (ListView) view.findViewById(R.id.main_listview);
		listView.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.menu_row_text_only, R.id.txt_title, rows));
		listView.setOnItemClickListener(this);
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The link is chosen by the row's label (HelpUrls matches the menu texts).
		final String label = rows.get(position);
		final NightTimetableFragment fragment = new NightTimetableFragment();
		fragment.setTitleText(label);
		fragment.setUrl(ServerUrls.HelpUrls.getMenuLinkUrl(label));
		showFragment(fragment);
	}

	@Override
	public void onResume() {
		super.onResume();
		setHeaderTitle(getString(R.string.menu_main_help));
	}

	@Override
	protected String getScreenName() {
		return "Help";
	}
}
