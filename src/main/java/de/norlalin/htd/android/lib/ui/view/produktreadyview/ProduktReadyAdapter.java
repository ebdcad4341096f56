/*
 * Binds a list of DirectPaymentMethod to rows inflated from item_payment_method and shows each
 * method's icon and title resources. A tap on a row goes to the listener's applyPaymentMethod. The
 * adapter keeps the caller's list itself, so later changes to it show only after the adapter is
 * notified.
 */
package de.norlalin.htd.android.lib.ui.view.produktreadyview;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.logpay.settings.model.DirectPaymentMethod;
import de.norlalin.htd.android.lib.logpay.settings.model.PaymentMethod;

import java.util.ArrayList;

/**
 * Rows of the direct payment methods (buy without account); a tap applies the method.
 */
public class ProduktReadyAdapter extends RecyclerView.Adapter<ProduktReadyAdapter.Holder> {

    /**
     * Gets the tapped method, which is passed as a PaymentMethod.
     */
    public interface ProduktReadyClickListener {
        void applyPaymentMethod(PaymentMethod method);
    }

    private final ArrayList<DirectPaymentMethod> methods;
    private final ProduktReadyClickListener listener;

    public ProduktReadyAdapter(ArrayList<DirectPaymentMethod> methods, ProduktReadyClickListener listener) {
        this.methods = methods;
        this.listener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false lets RecyclerView attach the row itself, while the
        // parent's layout params still apply.
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_payment_method, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        // The click listener is replaced on every bind and captures this method, so a recycled
        // row's tap always applies its current method.
        final DirectPaymentMethod method = methods.get(position);
        holder.icon.setImageResource(method.getIconRes());
        holder.title.setText(method.getTitleRes());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.applyPaymentMethod(method);
            }
        });
    }

    @Override
    public int getItemCount() {
        return methods.size();
    }

    /**
     * Looks up the two views once per row, so binding needs no findViewById.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;

        Holder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.payment_icon);
            title = itemView.findViewById(R.id.payment_title);
        }
    }
}
