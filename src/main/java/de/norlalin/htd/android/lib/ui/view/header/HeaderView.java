/*
 * Header view inflated from R.layout.header. initViews keeps references to the title area, the
 * title text, the bottom strip and the logo image. Later calls restyle, show, hide or fill these
 * views. Clicks on the title area reach the listener set through setHeaderClickListener. The logo
 * is loaded by a LogoLoader created on each showLogo call.
 */
package de.norlalin.htd.android.lib.ui.view.header;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.config.AppConfig2;
import de.norlalin.htd.android.lib.ui.view.base.InflatedFrameLayout;
import de.norlalin.htd.android.lib.util.LogoLoader;

public class HeaderView extends InflatedFrameLayout implements View.OnClickListener, HeaderActions
									{
	private View titleView;
	private TextView titleText;
	private View bottomView;
	/**
	 * Stays null until setHeaderClickListener is called; while null, title clicks are ignored.
	 */
	private HeaderClickListener clickListener;
	private ImageView logoView;

	public HeaderView(@NonNull Context context)
	{
		super(context);
	}

	public HeaderView(@NonNull Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);
	}

	public HeaderView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Fills the fields from the inflated view and registers this view as the title area's click
	 * listener. Methods that use these fields depend on this lookup having run.
	 */
	@Override
	public void initViews(View view, AttributeSet attrs)
	{
		this.titleView = view.findViewById(R.id.header_title);
		this.titleView.setOnClickListener(this);
		this.titleText = (TextView) view.findViewById(R.id.text_title);
		this.bottomView = view.findViewById(R.id.header_bottom);
		this.logoView = (ImageView) view.findViewById(R.id.region_Logo);
	}

	@Override
	public int getLayoutId()
	{
		return R.layout.header;
	}

	@Override
	public void onClick(View v)
	{
		// The view id is checked so only the title area triggers the callback, always with index
		// 0.
		if (this.clickListener != null && R.id.header_title == v.getId())
		{
			this.clickListener.onHeaderClick(0);
		}

	}

	public void setHeaderClickListener(HeaderClickListener listener)
	{
		this.clickListener = listener;
	}

	@Override
	public void refreshBrand()
	{
		// Both title views get the brand color and the bottom strip gets the brand background, all
		// through AppConfig2 with this view's context.
		AppConfig2.applyBrandColor(this.getContext(), this.titleView);
		AppConfig2.applyBrandColor(this.getContext(), this.titleText);
		AppConfig2.applyBrandBackground(this.getContext(), this.bottomView);
	}

	public void setBottomVisible(boolean visible)
	{
		this.bottomView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Only ever shows the bottom strip; passing false leaves its current visibility unchanged.
	 */
	public void showBottomIf(boolean show)
	{
		if (show)
		{
			this.bottomView.setVisibility(View.VISIBLE);
		}

	}

	public void hideBottom()
	{
		this.bottomView.setVisibility(View.GONE);
	}

	@Override
	public void clearTitle()
	{
		// Goes through setTitle with an empty string, so the same null check applies.
		setTitle("");
	}

	@Override
	public void setTitle(String title)
	{
		// When titleText is null the call does nothing.
		if (this.titleText != null)
		{
			this.titleText.setText(title);
		}

	}

	public void showLogo()
	{
		// A new LogoLoader is built on each call and loads asynchronously into logoView.
		LogoLoader logoLoader = new LogoLoader(this.getContext(), this.logoView);
		logoLoader.loadLogoAsync();
	}
									}
