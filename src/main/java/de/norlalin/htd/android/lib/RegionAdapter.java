/*
 * Renders rows for a region list whose items are either OrgListEntry objects or OrgListContainer
 * groups, reusing each inflated row through a ViewHolder stored as the view's tag. The active
 * region id is read from preferences under "ACTIVE_KVP" only once, in the constructor, so a
 * changed active region shows only in a newly created adapter. Entries are styled by comparing
 * their org id with that active id, while containers always get the plain icon and text style.
 */
package de.norlalin.htd.android.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.util.OrgListContainer;
import de.norlalin.htd.android.lib.util.OrgListEntry;
import de.norlalin.htd.android.lib.util.PrefsHelper;

import java.util.List;

public class RegionAdapter extends ArrayAdapter<Object> {

	private final String logTag = "RegionsauswahlListImpl";

	Context context;
	/**
	 * Holds -1 when no active region is stored; since only ids of 0 or more are compared against
	 * it, no row then gets the selected style.
	 */
	int activeKvp;

	/**
	 * Holds the child views looked up once per inflated row; it is attached as the row's tag and
	 * read back whenever the row is recycled.
	 */
	public class ViewHolder {
		public ImageView userIcon = null;
		public ImageView arrowIcon = null;
		public TextView titleView = null;
		public ImageButton infoButton = null;
	}

	public RegionAdapter(Context context, List<Object> entries, int resourceId) {
		super(context, resourceId, entries);
		this.context = context;
		activeKvp = PrefsHelper.getPreferences().getInt("ACTIVE_KVP", -1);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// if we don't have an existing row view to reuse, create one
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.regions_row, null);
			holder.titleView = (TextView) convertView.findViewById(R.id.txt_title);
			holder.userIcon = (ImageView) convertView.findViewById(R.id.img_user);
			holder.arrowIcon = (ImageView) convertView.findViewById(R.id.arrow);
			holder.titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			holder.arrowIcon.setVisibility(View.GONE);
			holder.infoButton = (ImageButton) convertView.findViewById(R.id.info_btn);
			holder.infoButton.setVisibility(View.GONE);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			// A recycled row may still carry the compound drawable, arrow or info button of the
			// item it showed before, so these are reset before the new data is filled in.
			holder.titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			holder.arrowIcon.setVisibility(View.GONE);
			holder.infoButton.setVisibility(View.GONE);
		}

		final Object itemAtPos = getItem(position);
		// fill data
		if (itemAtPos instanceof OrgListEntry) {
			final OrgListEntry entry = (OrgListEntry) itemAtPos;
			holder.titleView.setText(entry.getName());
			holder.titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			holder.arrowIcon.setVisibility(View.GONE);
			holder.infoButton.setVisibility(View.GONE);

			try {
				int iKvp = entry.getOrgId();
				// Only non-negative ids get a region icon; other ids get the plain text style.
				// The active entry gets the selected style.
				if (iKvp >= 0) {
					// Example: with ACTIVE_KVP 12, the entry with id 12 gets the extended region
					// icon and the selected text style, while id 7 gets the plain region icon.
					if (activeKvp == iKvp) {
						holder.userIcon.setImageResource(R.drawable.ic_region_ext);
						holder.titleView.setTextAppearance(getContext(), R.style.itemSelectedText);
					} else {
						holder.titleView.setTextAppearance(getContext(), R.style.itemText);
						holder.userIcon.setImageResource(R.drawable.ic_region_no);
					}
				} else {
					holder.titleView.setTextAppearance(getContext(), R.style.itemText);
					holder.userIcon.setImageDrawable(null);
				}

				// The info button appears only for a non-empty assortment description; its click
				// opens a dialog that cannot be cancelled, so only OK closes it.
				if (entry != null && entry.getAssortmentDescr() != null && !entry.getAssortmentDescr().isEmpty()) {
					holder.infoButton.setVisibility(View.VISIBLE);
					holder.infoButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setMessage(entry.getAssortmentDescr()).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});

							AlertDialog alert = builder.create();
							alert.show();
						}
					});

				} else {
					holder.infoButton.setVisibility(View.GONE);
				}
			} catch (NumberFormatException e) {
			}
		} else if (itemAtPos instanceof OrgListContainer) {
			OrgListContainer container = (OrgListContainer) itemAtPos;
			holder.titleView.setText(container.getName());
			holder.titleView.setTextAppearance(getContext(), R.style.itemText);
			holder.userIcon.setImageResource(R.drawable.ic_region_no);
			// The info button is set to GONE earlier in this method for every row, so container
			// rows take the arrow branch here.
			if (holder.infoButton.getVisibility() == View.GONE) {
				holder.arrowIcon.setVisibility(View.VISIBLE);
			} else {
				// Symbol für mehrere zugewiesene Regionen anzeigen
				holder.titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_eintrag, 0);
			}
		}

		return convertView;
	}
}
