/*
 * Binds Ticket objects to list rows, reusing row views through a ViewHolder kept in each view's
 * tag. Each row gets a fixed ticket icon and a title assembled from the "#key=value" pairs in the
 * ticket's description. The title joins the values of keys 01 to 04 in that order with single
 * spaces. A count line shows the remaining sections against the total.
 */
package de.norlalin.htd.android.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.dbobj.Ticket;

import java.util.HashMap;
import java.util.List;

public class PurchasedSectionAdapter extends ArrayAdapter<Ticket> {

    /**
     * Overwritten on every getView call, so it holds the last row bound, not the user's choice.
     */
    Ticket selectedItem = null;

    public PurchasedSectionAdapter(Context context, List<Ticket> objects, int resource) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh = null;

        // Inflates and caches the child views only for new rows; recycled rows get their holder
        // back from the tag.
        if (convertView == null) {
            vh = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.gekaufte_abschnitte_listitem, null);

            vh.titleText = (TextView) convertView.findViewById(R.id.text1);
            vh.iconView = (ImageView) convertView.findViewById(R.id.imageView1);
            vh.countText = (TextView) convertView.findViewById(R.id.text2);

            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        selectedItem = getItem(position);
        vh.iconView.setImageResource(R.drawable.ic_ticket_new);

        // Parse the "#key=value" parts of the description, skipping the first segment
        String description = selectedItem.getDescription();
        HashMap<String, String> map = new HashMap<>();
        // Everything before the first "#" is ignored, e.g. "X#01=Adult#02=Zone A" yields {01:
        // Adult, 02: Zone A}.
        String[] items = description.split("#");
        for (int i = 1; i < items.length; i++) {
            String[] tmp = items[i].split("=");
            if (tmp.length != 2) {
                // Pairs without exactly one "=" with text after it, such as "05" or "05=", are
                // kept with an empty value; split always returns at least one element, so tmp[0]
                // exists.
                tmp = new String[]{tmp[0], ""};
            }
            map.put(tmp[0], tmp[1]);
        }

        String tmp = "";
        // Keys missing or with empty values are skipped, so {01: Adult, 03: Day} gives the title
        // "Adult Day".
        tmp = appendPart(tmp, map, "01");
        tmp = appendPart(tmp, map, "02");
        tmp = appendPart(tmp, map, "03");
        tmp = appendPart(tmp, map, "04");

        vh.titleText.setText(tmp);

        // Remaining sections are the total (section2) minus the used ones (section1), e.g. 10 and
        // 3 give "7 / 10" between the two label strings.
        int vailable = selectedItem.getSection2() - selectedItem.getSection1();
        tmp = getContext().getString(R.string.abschnitte_noch) + " " + vailable + " / " + selectedItem.getSection2()
                + " " + getContext().getString(R.string.abschnitte_verfuegbar);
        vh.countText.setText(tmp);

        return convertView;
    }

    private String appendPart(String old, HashMap<String, String> map, String key) {
        String part = map.get(key);
        if (part != null && part.length() != 0) {
            // trim() removes the leading space added when old is still empty.
            return (old + " " + part).trim();
        }
        return old;
    }

    /**
     * Caches the row's child views so recycled rows skip findViewById.
     */
    public class ViewHolder {

        public TextView titleText = null;
        public TextView countText = null;
        public ImageView iconView = null;
    }
}
