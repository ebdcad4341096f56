/*
 * Base of the list screens that each fill one ticket parameter. onResume restores the selection
 * from the fragment arguments. attach then reads the shared selection and keeps the tariff entries
 * whose value bits meet that parameter's filter, and onFinished fills the list. A tap or a
 * subclass calls selectEntry, which stores the value and lets ParamSelector choose the next
 * screen. getResult lets a caller find out without a screen whether only one entry remains.
 */
package de.norlalin.htd.android.lib.pauswahl.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.FragmentNavigator;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.navigation.bundle.ticket.TicketArguments;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.PrefsHelper;
import de.norlalin.htd.android.lib.util.TariffEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * List screen for one ticket parameter: the tariff entries of that parameter that the selection's
 * filter allows (a filter of 0 allows all). With a single entry the parameter needs no screen.
 */
public abstract class BaseSelectionFragment extends BaseFragment implements AdapterView.OnItemClickListener
{
	/**
	 * Ticket parameter index, 0 to 11; it indexes filters and chooses which tariff entries are
	 * loaded.
	 */
	private final int paramId;
	protected List<TariffEntry> entries = new ArrayList<>();
	/** The selection, which carries a requested area/comfort text (e.g. of a connection). */
	protected Ticket request;
	private ListView listView;

	public BaseSelectionFragment(int paramId)
	{
		this.paramId = paramId;
	}

	public int getParamId()
	{
		return paramId;
	}

	public void attach(Context context)
	{
		request = FragmentNavigator.getSelection();
		// A filter of 0 becomes -1, which has all bits set, so every entry with a nonzero value
		// passes. Example: filter 6 (binary 110) with entry values 1, 2 and 4 keeps the entries
		// with values 2 and 4.
		long filter = request.filters[paramId] == 0 ? -1 : request.filters[paramId];
		// A fresh list is built on each call, so a repeated onResume adds no duplicates.
		entries = new ArrayList<>();
		for (TariffEntry entry : AppConfig.getInstance(context).getTariffEntries(paramId))
		{
			if ((filter & entry.getValue()) != 0)
				entries.add(entry);
		}
	}

	public TariffEntry getResult()
	{
		// Returns null when no entry or several entries remain.
		return entries.size() == 1 ? entries.get(0) : null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.frag_list, container, false);
		listView = view.findViewById(R.id.main_listview);
		listView.setOnItemClickListener(this);
		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		String currTicket = TicketArguments.fromBundle(getArguments()).getCurrTicket();
		if (currTicket != null)
			FragmentNavigator.getSelection().deserialize(currTicket);
		// attach must run after the restore and before onFinished, which lists the entries attach
		// collected; listView already exists from onCreateView.
		attach(getActivity());
		setHeaderTitle(AppConfig.getInstance(getActivity()).getScreenTitle(PrefsHelper.toInt(request.filters[0]), paramId));
		onFinished();
	}

	/** Shows the entries; subclasses first pick a requested entry. */
	public void onFinished()
	{
		ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
		for (TariffEntry entry : entries)
		{
			HashMap<String, Object> row = new HashMap<>();
			row.put("title", entry.getName());
			row.put("icon", R.drawable.ic_eintrag);
			rows.add(row);
		}
		listView.setAdapter(new SimpleAdapter(getActivity(), rows, R.layout.menu_row,
				new String[]{"title", "icon"}, new int[]{R.id.txt_title, R.id.img_user}));
	}

	/** Stores the entry and opens the next screen; a chosen-for-the-user entry leaves no back step. */
	protected void selectEntry(TariffEntry entry, boolean automatic)
	{
		Ticket selection = FragmentNavigator.getSelection();
		selection.setParamValue(paramId, entry.getValue());
		// For parameters above 5, the entry's name is also kept as the parameter text, which
		// serialize writes along with the value.
		if (paramId > 5)
			selection.filterValues[paramId] = entry.getName();
		showFragment(ParamSelector.selectParamFragment(null, this), automatic);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		selectEntry(entries.get(position), false);
	}
}
