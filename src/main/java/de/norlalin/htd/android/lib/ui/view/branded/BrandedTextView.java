/*
 * Text view with helpers for state-dependent text and link colors. Unlike the other branded views,
 * its constructors apply nothing. A caller must pass a color to setBrandedTextColor or
 * setBrandedLinkTextColor before it shows any brand color.
 */
package de.norlalin.htd.android.lib.ui.view.branded;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.annotation.ColorInt;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import de.norlalin.htd.android.lib.util.ColorUtils;

public class BrandedTextView extends AppCompatTextView
{

	public BrandedTextView(Context context)
	{
		super(context);
	}

	public BrandedTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public BrandedTextView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public void setBrandedTextColor(@ColorInt int themeColor)
	{
		setTextColor(createTextColorList(themeColor));
	}

	public void setBrandedLinkTextColor(@ColorInt int themeColor)
	{
		setLinkTextColor(createTextColorList(themeColor));
	}

	private ColorStateList createTextColorList(@ColorInt int themeColor)
	{
		// Pressed text shows the darkened color. Every other state falls to EMPTY_STATE_SET and
		// the plain theme color, so this order must stay.
		int[][] states = new int[][]
				{
						PRESSED_STATE_SET,
						EMPTY_STATE_SET
				};

		int[] colors = new int[]
				{
						ColorUtils.darken(themeColor),
						themeColor
				};

		ColorStateList colorList = new ColorStateList(states, colors);
		return colorList;
	}
}
