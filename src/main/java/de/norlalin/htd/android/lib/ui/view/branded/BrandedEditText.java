/*
 * Text field whose background and hint text follow the brand color. Each constructor reads
 * AppConfig2.getBrandColor and passes it to setBrandedBackgroundTint, which callers may also use
 * to re-tint later.
 */
package de.norlalin.htd.android.lib.ui.view.branded;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.annotation.ColorInt;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import de.norlalin.htd.android.lib.config.AppConfig2;
import de.norlalin.htd.android.lib.util.ColorUtils;

public class BrandedEditText extends AppCompatEditText
{
	public BrandedEditText(Context context)
	{
		super(context);
		applyBrandTint(context);
	}

	public BrandedEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		applyBrandTint(context);
	}

	public BrandedEditText(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		applyBrandTint(context);
	}

	public void setBrandedBackgroundTint(@ColorInt int themeColor)
	{
		// One list serves both the background tint and the hint color, so both change color in the
		// same states.
		ColorStateList tintList = createTintList(themeColor);
		ColorUtils.applyTint(this, tintList);
		setHintTextColor(tintList);
	}

	private ColorStateList createTintList(@ColorInt int themeColor)
	{
		// The first set needs pressed, focused, selected and window-focused all at once. Any other
		// combination falls to EMPTY_STATE_SET and the darkened color. Example: a field that is
		// focused but not pressed matches only the empty set.
		int[][] states = new int[][]{PRESSED_FOCUSED_SELECTED_WINDOW_FOCUSED_STATE_SET, EMPTY_STATE_SET};
		int[] colors = new int[]{themeColor, ColorUtils.darken(themeColor)};

		ColorStateList tintList = new ColorStateList(states, colors);
		return tintList;
	}

	private void applyBrandTint(Context context)
	{
		int themeColor = AppConfig2.getBrandColor(context);
		setBrandedBackgroundTint(themeColor);
	}
}
