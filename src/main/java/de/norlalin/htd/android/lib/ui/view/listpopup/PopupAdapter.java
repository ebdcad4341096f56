/*
 * RecyclerView adapter that shows PopupItem titles from the adapter_list_popup row layout. The
 * overridden create and bind callbacks delegate to createItemHolder and bindItem. Each row's click
 * listener calls the shared PopupItemListener with that item's id and title.
 */
package de.norlalin.htd.android.lib.ui.view.listpopup;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;

import java.util.List;

public final class PopupAdapter extends RecyclerView.Adapter
{
	private List<PopupItem> items;
	private PopupItemListener listener;

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
	{
		// The cast holds because every holder this adapter receives comes from createItemHolder.
		bindItem((PopupAdapter.PopupItemHolder) holder, position);
	}

	@Override
	@NonNull
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
	{
		return createItemHolder(parent, viewType);
	}


	/**
	 * Stores the given list reference as is, so item positions and getItemCount follow that list.
	 */
	PopupAdapter(List<PopupItem> items, PopupItemListener listener)
	{
		this.items = items;
		this.listener = listener;
	}

	@NonNull
	public PopupItemHolder createItemHolder(@NonNull ViewGroup parent, int viewType)
	{
		// Inflated with attachToRoot false, so RecyclerView itself adds the row to the parent.
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_list_popup, parent, false);
		return new PopupItemHolder(view);
	}

	public void bindItem(@NonNull PopupItemHolder holder, int position)
	{
		holder.bind(this.items.get(position));
	}

	@Override
	public int getItemCount()
	{
		return this.items.size();
	}

	class PopupItemHolder extends RecyclerView.ViewHolder
	{
		private final TextView titleView;

		PopupItemHolder(View itemView)
		{
			super(itemView);
			this.titleView = (TextView) itemView.findViewById(R.id.popup_item_title);
		}

		/**
		 * Sets a fresh click listener on each bind, so a recycled row reports the item it
		 * currently shows.
		 */
		void bind(final PopupItem item)
		{
			this.titleView.setText(item.getTitle());
			this.itemView.setOnClickListener(
					new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Uses the adapter's listener field; the callback gets the bound
							// item's id and title.
							listener.onItemSelected(item.getId(), item.getTitle());
						}
					}
			);
		}
	}
}
