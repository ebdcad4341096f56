/*
 * Lets the user pick the active server from the list ServerUrls keeps, add a server to that list,
 * and switch test mode. showServers rebuilds the list on first display and after each addition,
 * and checks the row that equals the stored "serverUrl" preference. Tapping a row hands that
 * server to ServerUrls.storeServerUrl. The test mode checkbox writes the "TEST_MODE" preference
 * directly on each change.
 */
package de.norlalin.htd.android.lib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import de.norlalin.htd.android.lib.api.ServerUrls;
import de.norlalin.htd.android.lib.util.PrefsHelper;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.ArrayList;

/**
 * Server change and app configuration (drawer 18, page title_app_cfg): picks the server from
 * ServerUrls' list, adds servers to it, and switches the test mode (plain request bodies).
 */
public class ServerChangeFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	/**
	 * The entries shown in the list, with empty strings left out; onItemClick indexes into it, so
	 * it must keep the adapter's order.
	 */
	private final ArrayList<String> servers = new ArrayList<>();
	private ListView listView;
	private EditText serverInput;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		final View view = inflater.inflate(R.layout.login_server_change, container, false);
		final CheckBox testMode = (CheckBox) view.findViewById(R.id.login_test_mode);
		testMode.setChecked(PrefsHelper.isTestModeEnabled());
		testMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The checkbox state is read back through PrefsHelper.isTestModeEnabled each time
				// the view is created again.
				PrefsHelper.getPreferences().edit().putBoolean("TEST_MODE", isChecked).apply();
			}
		});
		serverInput = (EditText) view.findViewById(R.id.login_server_input);
		view.findViewById(R.id.login_server_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Blank input is ignored, and the text is trimmed before it is stored, so "  a  "
				// is saved as "a".
				if (StringUtils.isNotBlank(serverInput.getText().toString())) {
					ServerUrls.saveServerUrls(serverInput.getText().toString().trim());
					serverInput.setText("");
					showServers();
				}
			}
		});
		listView = (ListView) view.findViewById(R.id.main_listview);
		listView.setOnItemClickListener(this);
		showServers();
		return view;
	}

	private void showServers() {
		servers.clear();
		// A list stored by an earlier version starts with its separator, which gives an empty first entry.
		for (String url : ServerUrls.getServerUrls()) {
			if (!url.isEmpty()) {
				servers.add(url);
			}
		}
		listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, servers));
		// The checked row is the one whose text exactly equals the stored "serverUrl" preference.
		listView.setItemChecked(servers.indexOf(PrefsHelper.getPreferences().getString("serverUrl", "")), true);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position matches servers because the adapter was built from that same list.
		ServerUrls.storeServerUrl(servers.get(position));
	}

	@Override
	public void onResume() {
		super.onResume();
		setHeaderTitle(getString(R.string.menu_server_change));
	}

	@Override
	protected String getScreenName() {
		return "ServerChange";
	}
}
