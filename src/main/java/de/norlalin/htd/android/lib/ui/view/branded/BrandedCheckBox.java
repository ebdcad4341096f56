/*
 * Check box whose box tint comes from the brand color at construction. Each constructor reads
 * AppConfig2.getBrandColor and sets a two-entry ColorStateList through
 * CompoundButtonCompat.setButtonTintList, which applies the tint on API levels where the widget
 * has no tint setter of its own.
 */
package de.norlalin.htd.android.lib.ui.view.branded;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.annotation.ColorInt;
import android.support.v4.widget.CompoundButtonCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

import de.norlalin.htd.android.lib.config.AppConfig2;
import de.norlalin.htd.android.lib.util.ColorUtils;

public class BrandedCheckBox extends AppCompatCheckBox
{
	public BrandedCheckBox(Context context)
	{
		super(context);
		applyBrandTint(context);
	}

	public BrandedCheckBox(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		applyBrandTint(context);
	}

	public BrandedCheckBox(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		applyBrandTint(context);
	}

	private void applyBrandTint(Context context)
	{
		int themeColor = AppConfig2.getBrandColor(context);
		CompoundButtonCompat.setButtonTintList(this, createTintList(themeColor));
	}

	private ColorStateList createTintList(@ColorInt int themeColor)
	{
		// The empty state set matches any state, so it must stay last. Checked boxes take the
		// theme color, unchecked ones the ColorUtils.darken result.
		int[][] states = new int[][]
				{
						new int[]{android.R.attr.state_checked},
						new int[]{}
				};

		int[] colors = new int[]
				{
						themeColor,
						ColorUtils.darken(themeColor)
				};

		ColorStateList tintList = new ColorStateList(states, colors);
		return tintList;
	}
}
