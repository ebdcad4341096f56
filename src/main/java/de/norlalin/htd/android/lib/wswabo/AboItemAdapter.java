/*
 * Shows a list of selectable items as rows with a title and a check box, and keeps at most one of
 * them selected by its position. A row click toggles the selection, rebinds every row so only the
 * selected row is checked, and then tells the listener, which can read the new state through
 * getSelectedItem.
 */
package de.norlalin.htd.android.lib.wswabo;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.util.SelectableItem;

import java.util.List;

/**
 * Adapter for the time selection
 */
class AboItemAdapter extends RecyclerView.Adapter<AboItemAdapter.ItemViewHolder> {

    public interface ItemSelectionListener {
        void onItemSelected();
    }

    private ItemSelectionListener listener;

    private List<? extends SelectableItem> items;
    /**
     * -1 means no row is selected; any other value is an index into items.
     */
    private int selectedPosition = -1; // Keine Auswahl initial

    // Konstruktor
    AboItemAdapter(List<? extends SelectableItem> items, ItemSelectionListener listener) {
        this.items = items;
        this.listener = listener;
    }

    /**
     * Clicking the selected row again clears the selection. With row 2 selected,
     * toggleSelection(2) sets -1 and getSelectedItem returns null, while toggleSelection(4) moves
     * the selection to row 4.
     */
    public void toggleSelection(int position) {
        if (position == selectedPosition) {
            selectedPosition = -1; // Deselect
        } else {
            selectedPosition = position; // Select new position
        }
        // Every row is refreshed, not only the clicked one, because the row that was checked
        // before must be rebound to clear its check box.
        notifyDataSetChanged();
    }

    public SelectableItem getSelectedItem() {
        return selectedPosition != -1 ? items.get(selectedPosition) : null;
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_abo, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        SelectableItem item = items.get(position);
        holder.titleView.setText(item.getTitle());

        holder.checkBox.setChecked(selectedPosition == position);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the holder's current adapter position rather than the position captured at
                // bind time. The toggle runs before the listener call so the listener already sees
                // the new selection.
                toggleSelection(holder.getAdapterPosition());
                listener.onItemSelected();
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        public CheckBox checkBox;
        public TextView titleView;

        ItemViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.item_checkbox);
            titleView = itemView.findViewById(R.id.item_title);
        }
    }
}
