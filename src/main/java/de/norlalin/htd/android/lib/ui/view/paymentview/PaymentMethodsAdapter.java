/*
 * Feeds a RecyclerView with payment method rows, each showing an icon and a label built from the
 * kind of method. Methods are merged into one list that holds each method once and stays sorted by
 * PaymentMethodComparator. A tap on a row hands that method to the selection listener given at
 * construction. PaymentView creates the adapter and passes lists in through addPaymentMethods.
 */
package de.norlalin.htd.android.lib.ui.view.paymentview;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.logpay.settings.model.DirectPaymentMethod;
import de.norlalin.htd.android.lib.logpay.settings.model.PayPalPaymentMethod;
import de.norlalin.htd.android.lib.logpay.settings.model.PaymentMethod;
import de.norlalin.htd.android.lib.pauswahl.PaymentMethodSelectionListener;
import de.norlalin.htd.android.lib.util.PaymentMethodComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PaymentMethodsAdapter extends RecyclerView.Adapter {

    /**
     * May be null; taps on rows are then ignored.
     */
    private PaymentMethodSelectionListener selectionListener;
    /**
     * Only grows: addPaymentMethods appends to it and nothing removes entries.
     */
    private List<PaymentMethod> paymentMethods;

    PaymentMethodsAdapter(PaymentMethodSelectionListener selectionListener) {
        this.selectionListener = selectionListener;
        this.paymentMethods = new ArrayList<>();
    }

    /**
     * Skips methods already present by equals, so passing the same list twice adds nothing. The
     * whole list is then re-sorted and every row rebound, because new items can land at any
     * position.
     */
    public void addPaymentMethods(List<? extends PaymentMethod> list) {
        for (PaymentMethod method : list) {
            if (!paymentMethods.contains(method)) {
                paymentMethods.add(method);
            }
        }
        Collections.sort(paymentMethods, new PaymentMethodComparator());
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public PaymentMethodViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_payment_method, parent, false);
        return new PaymentMethodViewHolder(inflatedView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holderView, int position) {
        PaymentMethodViewHolder holder = (PaymentMethodViewHolder) holderView;
        // Captured as final so the click listener created below reports the method bound to this
        // row.
        final PaymentMethod method = paymentMethods.get(position);
        holder.icon.setImageResource(method.getIconRes());
        holder.title.setText(getPaymentMethodLabel(holder.itemView.getContext(), method));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectionListener != null)
                    selectionListener.onPaymentMethodSelected(method);
            }
        });
    }

    @Override
    public int getItemCount() {
        return paymentMethods.size();
    }

    /**
     * Builds the row label by kind. A direct method shows its title resource. PayPal shows the
     * PayPal label, plus a space and the account email when the type is PAYPAL_BILLING_AGREEMENT.
     * Any other method shows its title, a space, and then the card's masked PAN or else the bank
     * details' masked IBAN.
     */
    private String getPaymentMethodLabel(Context context, PaymentMethod method) {
        String title = "";
        Resources resources = context.getResources();
        if (method instanceof DirectPaymentMethod) {
            title = resources.getString(method.getTitleRes());
        } else if (method instanceof PayPalPaymentMethod) {
            title = resources.getString(R.string.lbl_paypal);
            if (method.getType().equals("PAYPAL_BILLING_AGREEMENT")) {
                String email = ((PayPalPaymentMethod) method).getPaypalEmail();
                title += " " + email;
            }
        } else {
            title = resources.getString(method.getTitleRes()) + " ";
            if (method.getCreditCard() != null) {
                title += method.getCreditCard().getMaskedPan();
            } else if (method.getBankDetails() != null) {
                title += method.getBankDetails().getMaskedIban();
            } else if ("PREPAY".equals(method.getType())) {
                title = resources.getString(method.getTitleRes());
            }
        }
        return title;
    }

    /**
     * Holds the icon and title views so each bind needs no view lookup.
     */
    static class PaymentMethodViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView title;

        PaymentMethodViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.payment_icon);
            title = view.findViewById(R.id.payment_title);
        }
    }
}
