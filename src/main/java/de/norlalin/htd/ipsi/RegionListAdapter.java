/*
 * Renders list items into stop_row rows, filling stop and region text for OrgListEntry items and
 * showing an info button only when the entry has an assortment description. getView reuses
 * recycled rows through a ViewHolder stored in the view tag. bindInfoButton then sets the button's
 * visibility and click listener for the current item. Tapping the button opens a dialog that
 * cannot be dismissed by cancel and shows the description with an OK button that closes it.
 */
package de.norlalin.htd.ipsi;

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

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.util.OrgListEntry;
import de.norlalin.htd.android.lib.util.PrefsHelper;

import java.util.List;

public class RegionListAdapter extends ArrayAdapter<Object> {

	private final String tag = "RegionsauswahlListImpl";
	Context context;
	int activeKvpId;


	public RegionListAdapter(Context context, List<Object> list, int textViewResourceId) {
		super(context, textViewResourceId, list);
		this.context = context;
		// Snapshot of ACTIVE_KVP taken once at construction, -1 if unset; later preference changes
		// are not seen by this adapter.
		this.activeKvpId = PrefsHelper.getPreferences().getInt("ACTIVE_KVP", -1);
	}

	public class ViewHolder {
		public ImageView icon = null;
		public TextView busStop = null;
		public TextView region = null;
		public ImageButton infoButton = null;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View rowView = convertView;
		ViewHolder holder;

		// reuse views
		if (rowView == null) {
			holder = new ViewHolder();

			LayoutInflater inflater = LayoutInflater.from(context);
			// Inflated with no parent, so the layout_ attributes on the row's root are not
			// applied.
			rowView = inflater.inflate(R.layout.stop_row, null);

			holder.busStop = (TextView) rowView.findViewById(R.id.txt_stop);
			holder.region = (TextView) rowView.findViewById(R.id.txt_region);
			// Compound drawables are cleared on both the new-row and reused-row paths, so a
			// recycled row carries no drawable over from an earlier item.
			holder.busStop.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			holder.infoButton = (ImageButton) rowView.findViewById(R.id.info_btn);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
			holder.busStop.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
		// A recycled row gets the info button's listener and visibility of its current item.
		bindInfoButton(holder.infoButton, getItem(position));

		Object item = getItem(position);
		// Only OrgListEntry items set text; other items leave the row's text views as they were.
		if (item instanceof OrgListEntry) {
			OrgListEntry entry = (OrgListEntry) item;
			holder.busStop.setText(entry.getBusStop());
			holder.region.setText(entry.getRegion().getName());
			holder.busStop.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

			try {
				// Only entries with an org id of 0 or more switch to the itemText style. A
				// NumberFormatException from getOrgId is caught and leaves the style unchanged.
				if (entry.getOrgId() >= 0) {
						holder.busStop.setTextAppearance(getContext(), R.style.itemText);
				}
			} catch (NumberFormatException nf) {}
		}

		return rowView;
	}

	private void bindInfoButton(ImageButton infoButton, Object item) {
		if (item instanceof OrgListEntry) {
			final OrgListEntry entry = (OrgListEntry) item;
			// A null or empty description hides the button; the early return skips the GONE at the
			// end, and non-OrgListEntry items fall through to it.
			if (entry.getAssortmentDescr() != null && !entry.getAssortmentDescr().isEmpty()) {
				infoButton.setVisibility(View.VISIBLE);
				infoButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// The dialog is built on the adapter's context, so that context must be
						// one that can show dialogs.
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setMessage(entry.getAssortmentDescr()).setCancelable(false)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					}
				});
				return;
			}
		}
		infoButton.setVisibility(View.GONE);
	}
}
