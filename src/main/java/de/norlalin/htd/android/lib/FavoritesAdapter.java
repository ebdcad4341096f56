/*
 * Renders favorite records as list rows, inflating one row layout per new row and caching its
 * child views in a holder stored as the view's tag, so recycled rows skip the view lookups. For
 * each row the record's display name is split on "#": the first part plus a name looked up in the
 * database forms the title, and the second and third parts form the subtitle. The record's type
 * then picks the icon and decides whether the three-line layout or the single large text is shown.
 */
package de.norlalin.htd.android.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.dbobj.KvpRecord2;
import de.norlalin.htd.android.lib.dbobj.KvpEntry;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.util.PrefsHelper;

import java.util.List;

public class FavoritesAdapter extends ArrayAdapter<KvpRecord2> {

    Context context;
    /**
     * Read once in the constructor from preferences, with -1 when the key is absent; a later
     * change to the preference is not seen by an adapter that already exists.
     */
    int activeKvpId;

    public FavoritesAdapter(Context context, List<KvpRecord2> items, int textViewResourceId) {
        super(context, textViewResourceId, items);
        this.context = context;

        SharedPreferences prefs = PrefsHelper.getPreferences();

        activeKvpId = prefs.getInt("ACTIVE_KVP", -1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A new row gets a holder filled with its five child views and attached as the tag; a
        // recycled row gets that same holder back from its tag, so both branches leave holder
        // pointing at the row's views.
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.favoriten_listitem, null);

            holder.titleView = (TextView) convertView.findViewById(R.id.text1);
            holder.subtitleView = (TextView) convertView.findViewById(R.id.text1a);
            holder.detailView = (TextView) convertView.findViewById(R.id.text2);
            holder.icon = (ImageView) convertView.findViewById(R.id.imageView1);
            holder.largeTextView = (TextView) convertView.findViewById(R.id.text_large);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        KvpRecord2 favorite = getItem(position);

        // The entry is looked up through the shared database helper on every bind; a missing entry
        // or a missing name gives an empty string, so the title then ends in " - ".
        KvpEntry kvp = DatabaseHelper.getInstance(getContext()).getKvp(favorite.getKvpId());

        String sKvpName = (kvp == null || kvp.getName() == null) ? "" : kvp.getName();

        // Title, KVP-Name: from, to
        // Subtitle, places: from & to
        // Detail: description
        String[] sHeadline = favorite.getDisplayName().split("#");

        // split always returns at least one element, so index 0 exists even for an empty name;
        // e.g. "Home#A#B" with entry name "X" gives title "Home - X", subtitle "A, B" and large
        // text "Home".
        holder.titleView.setText(String.format("%s - %s", sHeadline[0], sKvpName));
        holder.subtitleView.setText(buildSubtitle(sHeadline));
        holder.detailView.setText(favorite.getDescription().replaceAll("#", ", "));
        holder.largeTextView.setText(sHeadline[0]);

        // Types 1 and 2 show title, subtitle and detail with different icons, while type 4 shows
        // only the large text; any other type leaves the icon and visibilities as the reused view
        // last had them.
        switch (favorite.getType()) {

            case 1:
                holder.icon.setImageResource(R.drawable.ic_ticket_new);

                holder.titleView.setVisibility(View.VISIBLE);
                holder.subtitleView.setVisibility(View.VISIBLE);
                holder.detailView.setVisibility(View.VISIBLE);
                holder.largeTextView.setVisibility(View.GONE);
                break;

            case 2:
                holder.icon.setImageResource(R.drawable.ic_verbindungen);

                holder.titleView.setVisibility(View.VISIBLE);
                holder.subtitleView.setVisibility(View.VISIBLE);
                holder.detailView.setVisibility(View.VISIBLE);
                holder.largeTextView.setVisibility(View.GONE);
                break;

            case 4:
                holder.icon.setImageResource(R.drawable.ic_haltestelle);

                holder.titleView.setVisibility(View.GONE);
                holder.subtitleView.setVisibility(View.GONE);
                holder.detailView.setVisibility(View.GONE);
                holder.largeTextView.setVisibility(View.VISIBLE);
                break;
        }

        return convertView;
    }

    /**
     * Joins the second and third headline parts with ", " and leaves out parts that are absent:
     * ["A","B","C"] gives "B, C", ["A","B"] gives "B" and ["A"] gives "".
     */
    private String buildSubtitle(String[] sHeadline) {
        // add from name
        String strTarget = sHeadline.length > 1 ? sHeadline[1] : "";

        // add to name
        strTarget += sHeadline.length > 2 ? ", " + sHeadline[2] : "";
        return strTarget;
    }

    /**
     * Holds the child views of one inflated row; created once per row and kept as its tag.
     */
    public class ViewHolder {
        public TextView subtitleView;
        public TextView largeTextView;

        public ImageView icon;
        public TextView titleView;
        public TextView detailView;
    }
}
