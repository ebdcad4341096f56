/*
 * Binds a list of payment methods to rows of a list view through BaseAdapter. getView inflates a
 * payment_listitem row only when no recycled row is given, keeps its child views in a ViewHolder
 * stored as the row's tag, and then fills the row according to the kind of payment method. PayPal
 * entries, card entries, bank entries, MNO entries and other entries each show a different set of
 * texts.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.logpay.settings.model.PayPalPaymentMethod;
import de.norlalin.htd.android.lib.logpay.settings.model.PaymentMethod;

import java.util.ArrayList;
import java.util.List;

public class PaymentAdapter extends BaseAdapter {
    /**
     * The empty list is replaced by the constructor's argument, so a null list passed in makes
     * getCount throw.
     */
    private List<PaymentMethod> entries = new ArrayList<>();
    private Context context;

    public PaymentAdapter(Context context, List<PaymentMethod> objects) {
        this.entries = objects;
        this.context = context;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return getEntry(position);
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list, as List.get does.
     */
    public PaymentMethod getEntry(int location) {
        return entries.get(location);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PaymentMethod entry = getEntry(position);
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.payment_listitem, null);
            holder.typeText = (TextView) convertView.findViewById(R.id.type);
            holder.methodNameText = (TextView) convertView.findViewById(R.id.method_name);
            holder.userNameText = (TextView) convertView.findViewById(R.id.user_name);
            holder.numberText = (TextView) convertView.findViewById(R.id.number);
            holder.favButton = (ImageView) convertView.findViewById(R.id.fav_btn);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The favourite button is hidden on every row. A recycled row may come with hidden texts.
        holder.favButton.setVisibility(View.GONE);
        // All texts are made visible first, so each branch below only has to hide the ones it does
        // not use.
        holder.methodNameText.setVisibility(View.VISIBLE);
        holder.userNameText.setVisibility(View.VISIBLE);
        holder.numberText.setVisibility(View.VISIBLE);
        holder.icon.setImageResource(entry.getIconRes());
        // PayPal rows show the PayPal label and, for billing agreements only, the PayPal email.
        // The method name and number are always hidden.
        if (entry instanceof PayPalPaymentMethod) {
            if (entry.getType().equals("PAYPAL_BILLING_AGREEMENT")) {
                holder.userNameText.setText((((PayPalPaymentMethod) entry)).getPaypalEmail());
                holder.userNameText.setVisibility(View.VISIBLE);
            } else {
                holder.userNameText.setVisibility(View.GONE);
            }
            holder.methodNameText.setVisibility(View.GONE);
            holder.typeText.setText(context.getText(R.string.lbl_paypal));
            holder.numberText.setVisibility(View.GONE);
        } else {
            // Card details take precedence over bank details when both are set. Entries with
            // neither fall through to the MNO or balance layouts.
            holder.typeText.setText(entry.getTitleRes());
            if (entry.getCreditCard() != null) {
                holder.methodNameText.setText(entry.getCreditCard().getIssuer());
                holder.userNameText.setText(entry.getCreditCard().getHolder());
                holder.numberText.setText(entry.getCreditCard().getPan());
            } else if (entry.getBankDetails() != null) {
                holder.methodNameText.setText(entry.getBankDetails().getBank());
                holder.userNameText.setText(entry.getBankDetails().getHolder());
                holder.numberText.setText(entry.getBankDetails().getIban());
            } else {
                // MNO rows show only the note, placed in the number field.
                if (entry.getType().equals("MNO")) {
                    holder.methodNameText.setVisibility(View.GONE);
                    holder.userNameText.setVisibility(View.GONE);
                    holder.numberText.setText(entry.getNote());
                    holder.favButton.setVisibility(View.GONE);
                } else {
                    // The format joins the balance label and the price with a single space.
                    holder.methodNameText.setText(String.format("%s %s", context.getString(R.string.text_balance), entry.getPrice()));
                    holder.userNameText.setVisibility(View.GONE);
                    holder.numberText.setVisibility(View.GONE);
                }
            }
        }
        return convertView;
    }

    /**
     * Holds the row's child views so a recycled row skips the findViewById lookups.
     */
    class ViewHolder {
        ImageView icon;
        TextView typeText;
        TextView methodNameText;
        TextView userNameText;
        TextView numberText;
        ImageView favButton;

        private ViewHolder() {
        }
    }
}
