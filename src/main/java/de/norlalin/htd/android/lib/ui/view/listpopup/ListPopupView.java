/*
 * Popup body inflated from R.layout.view_list_popup, with a title and a list. initViews keeps both
 * views. setItems fills the list through a new PopupAdapter, which reports each tap to the given
 * PopupItemListener. setTitle shows the title text.
 */
package de.norlalin.htd.android.lib.ui.view.listpopup;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ui.view.base.InflatedFrameLayout;

import java.util.List;

public final class ListPopupView extends InflatedFrameLayout
{
	private TextView titleView;
	private RecyclerView itemList;

	public ListPopupView(@NonNull Context context)
	{
		super(context);
	}

	public ListPopupView(@NonNull Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ListPopupView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void initViews(View view, AttributeSet attrs)
	{
		this.titleView = (TextView) view.findViewById(R.id.popup_title);
		this.itemList = (RecyclerView) view.findViewById(R.id.popup_list);
	}

	@Override
	public int getLayoutId()
	{
		return R.layout.view_list_popup;
	}

	/**
	 * Each call replaces the adapter and the layout manager. Items are laid out vertically, top to
	 * bottom.
	 */
	public void setItems(List<PopupItem> choices, PopupItemListener listener)
	{
		this.itemList.setAdapter(new PopupAdapter(choices, listener));
		this.itemList.setLayoutManager(new LinearLayoutManager(this.getContext(), LinearLayoutManager.VERTICAL, false));
	}

	public void setTitle(String title)
	{
		// The title is made visible when text is set; nothing in this class hides it again.
		this.titleView.setVisibility(View.VISIBLE);
		this.titleView.setText(title);
	}
}
