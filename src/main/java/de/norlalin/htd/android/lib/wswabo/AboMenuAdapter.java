/*
 * Feeds a list of subscription menu labels to a list view and decides which entries are enabled,
 * based on the last contract status response. setStatusResponse stores the response and triggers a
 * redraw. isEnabled then compares each position with the index of known label resources, and
 * getView greys out the disabled rows. Until a response is set, every entry is enabled.
 */
package de.norlalin.htd.android.lib.wswabo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;

import java.util.ArrayList;

class AboMenuAdapter extends BaseAdapter {

    private AboStatusContractResponse statusResponse;
    private final Context context;
    private final ArrayList<String> menuItems;

    AboMenuAdapter(Context context, ArrayList<String> items) {
        this.context = context;
        this.menuItems = items;
    }

    void setStatusResponse(AboStatusContractResponse response) {
        statusResponse = response;
        notifyDataSetChanged();
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on each call and convertView is ignored; the annotation above
        // silences the lint warning about that.
        convertView = LayoutInflater.from(context).inflate(R.layout.menu_row_text_only, null);
        final TextView textTxt = (TextView) convertView.findViewById(R.id.txt_title);
        textTxt.setText(menuItems.get(position));
        textTxt.setTextColor(context.getResources().getColor(
                isEnabled(position) ? android.R.color.black : R.color.fingerprint_hint_color));
        return convertView;
    }

    @Override
    public int getCount() {
        return menuItems.size();
    }

    @Override
    public Object getItem(int position) {
        return getMenuItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public boolean isEnabled(int position) {
        if (statusResponse != null) {
            // When a ticket is present, "show my tickets" stays enabled whatever the status, ahead
            // of all the rules below.
            if (statusResponse.isAboTicketPresent() && position == indexOfLabel(R.string.lbl_show_my_tickets)) {
                return true;
            }

            String status = statusResponse.getSubscriptionStatus();
            // ACTIVE disables new and transfer. NOT_ACTIVE, CANCELLED and TRANSFER_REJECTED
            // disable change and cancel, and NOT_ACTIVE also disables "show my tickets".
            // TRANSFER_REQUESTED leaves only transfer enabled. Any other status leaves everything
            // enabled.
            if (status.equals("ACTIVE")) {
                // disable new abo / transfer
                if (position == indexOfLabel(R.string.lbl_new_abo) || position == indexOfLabel(R.string.lbl_transfer_abo)) {
                    return false;
                }
            } else if (status.equals("NOT_ACTIVE") || status.equals("CANCELLED") || status.equals("TRANSFER_REJECTED")) {
                // disable terminate / change
                if (position == indexOfLabel(R.string.lbl_change_abo) || position == indexOfLabel(R.string.lbl_cancel_abo)) {
                    return false;
                }
                else if (status.equals("NOT_ACTIVE")) {
                    return position != indexOfLabel(R.string.lbl_show_my_tickets);
                }
            } else if (status.equals("TRANSFER_REQUESTED")) {
                // disable everything except transfer
                return position == indexOfLabel(R.string.lbl_transfer_abo);
            }
        }
        return true;
    }

    private int indexOfLabel(int resourceId) {
        // Returns -1 when the label is not in the list, so a check against an absent label never
        // matches a position.
        return menuItems.indexOf(context.getString(resourceId));
    }

    public String getMenuItem(int position) {
        return menuItems.get(position);
    }

}
