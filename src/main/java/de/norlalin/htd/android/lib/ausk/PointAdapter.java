/*
 * Displays a list of Point objects as one row each, with a title, a second region or detail line
 * and a type icon. It passes taps to a PointSelectionListener: a tap calls onPointChosen and a
 * long press calls onPointReady. RecyclerView's onCreateViewHolder and onBindViewHolder hand off
 * to inflateViewHolder and bindHolder. The list is held by reference, not copied, so clearing it
 * elsewhere empties this adapter's data.
 */
package de.norlalin.htd.android.lib.ausk;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.dbobj.KvpEntry;
import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.util.AppVersion;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.List;

/**
 * An {@link RecyclerView.Adapter} that can display a {@link Point} and makes a call to the
 * specified {@link PointSelectionListener}.
 */
public class PointAdapter extends RecyclerView.Adapter {

	private List<Point> points;
	private PointSelectionListener listener;
	/**
	 * Both sizes are read from resources each time a holder is inflated, and every later bind
	 * relies on them.
	 */
	private float regionTextSize;
	private float stationTextSize;
	/**
	 * Region entry for the app's organisation id, loaded from the database on first use and then
	 * reused for every row of this adapter.
	 */
	private KvpEntry regionInfo;

	PointAdapter(final List<Point> list, final PointSelectionListener listener) {
		this.points = list;
		this.listener = listener;
	}



	@NonNull
	public PointViewHolder inflateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
		final Resources resources = parent.getContext().getResources();
		regionTextSize = resources.getDimension(R.dimen.label_region_text_size);
		stationTextSize = resources.getDimension(R.dimen.label_station_info_text_size);
		return new PointViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.htd_1zeile_mit_icon, parent, false));
	}

	public void bindHolder(@NonNull final PointViewHolder holder, final int position) {
		final Point point = points.get(position);
		// A null entry is skipped, so a recycled row keeps showing whatever it was last bound to.
		if (point != null) {
			holder.bind(point);
		}
	}

	@Override

	public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
		bindHolder((PointViewHolder) holder, position);
	}

	@Override
	@NonNull
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
		return inflateViewHolder(parent, viewType);
	}

	@Override
	public int getItemCount() {
		return points.size();
	}

	/**
	 * ViewHolder of the adapter containing a text view, a region view and an icon.
	 */
	class PointViewHolder extends RecyclerView.ViewHolder {
		public TextView titleView;
		public TextView regionView;
		public ImageView iconView;

		private PointViewHolder(final View itemView) {
			super(itemView);
			titleView = (TextView) itemView.findViewById(R.id.text1);
			regionView = (TextView) itemView.findViewById(R.id.textRegion);
			iconView = (ImageView) itemView.findViewById(R.id.imageView1);
		}

		private void bind(@NonNull final Point point) {
			bindText(point);
			iconView.setImageResource(point.getIcon());
			if (listener != null) {
				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View view) {
						listener.onPointChosen(point);
					}
				});
				itemView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(final View view) {
						listener.onPointReady(point);
						// Returning false leaves the long click unconsumed, so other long-click
						// handling on the row can still run.
						return false;
					}
				});
			}
		}

		private void bindText(final Point point) {
			final String pointText = textForPoint(point);
			// Without detail text, the title shows the full point text in normal weight and the
			// second line shows the region name in region size. Resetting the weight matters
			// because recycled rows may still be bold. With detail text, the title shows the bold
			// location text and the second line shows the detail in station size.
			if (StringUtils.isEmpty(pointText)) {
				titleView.setText(point.getPointText());
				titleView.setTypeface(Typeface.create(titleView.getTypeface(), Typeface.NORMAL));
				final KvpEntry kvp = getRegionInfo(itemView.getContext());
				regionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, regionTextSize);
				if (kvp != null) {
					regionView.setText(kvp.getName());
				} else {
					regionView.setText("");
				}
			} else {
				regionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, stationTextSize);
				titleView.setText(point.getOrtText());
				titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
				regionView.setText(pointText);
			}
		}

		private KvpEntry getRegionInfo(final Context context) {
			if (regionInfo == null) {
				final DatabaseHelper instance = DatabaseHelper.getInstance(context);
				regionInfo = instance.getKvp(AppVersion.getOrgId());
			}
			return regionInfo;

		}

		private String textForPoint(final Point point) {
			String result = "";
			// Types 1, 2 and 4 yield street, POI and stop text only when a location text exists.
			// For example, a type 4 point with an empty location text yields "", and bindText
			// falls back to the point text.
			final boolean isStationPointInvalid = StringUtils.isEmpty(point.getOrtText());
			switch (point.getTyp()) {
				case 1:
					if (!isStationPointInvalid) {
						result = point.getFirstStrasseHausnummerText();
					}
					break;
				case 2:
					if (!isStationPointInvalid) {
						result = point.getPoiText();
					}
					break;
				case 4:
					if (!isStationPointInvalid) {
						result = point.getFirstHaltestelleText();
					}
					break;
				case 5:
					result = "";
					break;
				default:
					result = "";
			}
			return result;
		}

	}
}
