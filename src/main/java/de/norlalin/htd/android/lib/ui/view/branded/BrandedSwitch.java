/*
 * Switch recolored at construction: the track takes the ColorUtils.darken result and the thumb
 * takes the brand color.
 */
package de.norlalin.htd.android.lib.ui.view.branded;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

import de.norlalin.htd.android.lib.config.AppConfig2;
import de.norlalin.htd.android.lib.util.ColorUtils;

public class BrandedSwitch extends SwitchCompat
{
	public BrandedSwitch(Context context)
	{
		super(context);
		applyBrandTint(context);
	}

	public BrandedSwitch(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		applyBrandTint(context);
	}

	public BrandedSwitch(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		applyBrandTint(context);
	}

	private void applyBrandTint(Context context)
	{
		int themeColor = AppConfig2.getBrandColor(context);
		// The SRC_IN filters apply whatever the checked state, so both track and thumb keep these
		// colors when toggled.
		getTrackDrawable().setColorFilter(ColorUtils.darken(themeColor), PorterDuff.Mode.SRC_IN);
		getThumbDrawable().setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	}
}
