/*
 * Adapts a list of ListItem to rows of the given layout, which must contain txt_title and
 * img_user. getView reuses a recycled row when one is offered, sets the title, and applies the
 * colour only when one is given. It then resolves the icon name to a drawable of the app package,
 * falling back to ic_eintrag.
 */
package de.norlalin.htd.android.lib.pauswahl.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;

import java.util.List;

/**
 * List rows for ListItems on a menu_row-like layout: title, the icon named by getIcon (default
 * ic_eintrag) and, when given, the title colour.
 */
public class ProductListAdapter<T extends ListItem> extends ArrayAdapter<T>
{
	private final int layout;

	public ProductListAdapter(Context context, List<T> items, int layout)
	{
		super(context, layout, items);
		this.layout = layout;
	}

	@NonNull
	@Override
	public View getView(int position, View convertView, @NonNull ViewGroup parent)
	{
		View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layout, parent, false);
		T item = getItem(position);
		TextView title = view.findViewById(R.id.txt_title);
		title.setText(item.getTitle());
		// Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException on
		// a string it cannot read.
		if (!TextUtils.isEmpty(item.getColor()))
			title.setTextColor(Color.parseColor(item.getColor()));
		// getIdentifier returns 0 for a name that has no drawable, so an empty icon name and an
		// unknown one both end at ic_eintrag.
		int icon = TextUtils.isEmpty(item.getIcon()) ? 0
				: getContext().getResources().getIdentifier(item.getIcon(), "drawable", getContext().getPackageName());
		((ImageView) view.findViewById(R.id.img_user)).setImageResource(icon != 0 ? icon : R.drawable.ic_eintrag);
		return view;
	}
}
