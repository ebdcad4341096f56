/*
 * Button whose background is tinted with the brand color at construction. Each constructor lets
 * the superclass finish first, then reads the color from AppConfig2.getBrandColor for the given
 * context. It builds a three-state ColorStateList from that color and hands it to
 * ColorUtils.applyTint.
 */
package de.norlalin.htd.android.lib.ui.view.branded;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.config.AppConfig2;
import de.norlalin.htd.android.lib.util.ColorUtils;

public class BrandedButton extends AppCompatButton
{
	public BrandedButton(Context context)
	{
		super(context);
		applyBrandTint(context);
	}

	public BrandedButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		applyBrandTint(context);
	}

	public BrandedButton(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		applyBrandTint(context);
	}

	/**
	 * Public so callers can re-tint later; the list is rebuilt from the given color each time,
	 * replacing the tint set in the constructor.
	 */
	public void setBrandedBackgroundTint(@ColorInt int themeColor)
	{
		ColorUtils.applyTint(this, createTintList(themeColor));
	}

	private ColorStateList createTintList(@ColorInt int themeColor)
	{
		// Each state set lines up by index with the entry in colors below; the first match wins,
		// so pressed comes before enabled.
		int[][] states = new int[][]
				{
						new int[]{android.R.attr.state_pressed},
						new int[]{android.R.attr.state_enabled},
						new int[]{-android.R.attr.state_enabled}
				};

		// A disabled button matches only the third state set, so it shows the almost_white
		// resource color rather than any brand shade.
		int[] colors = new int[]
				{
						ColorUtils.darken(themeColor),
						themeColor,
						ContextCompat.getColor(getContext(), R.color.almost_white)
				};

		ColorStateList tintList = new ColorStateList(states, colors);
		return tintList;
	}

	/**
	 * Runs from every constructor after super, so inflated and code-built buttons both start
	 * tinted.
	 */
	private void applyBrandTint(Context context)
	{
		int themeColor = AppConfig2.getBrandColor(context);
		setBrandedBackgroundTint(themeColor);
	}
}
