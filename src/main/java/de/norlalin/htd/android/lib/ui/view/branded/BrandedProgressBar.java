/*
 * Progress bar whose indeterminate drawable is recolored with the brand color when it is built.
 * Only the indeterminate drawable is changed, and the step taken depends on the platform version.
 */
package de.norlalin.htd.android.lib.ui.view.branded;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import de.norlalin.htd.android.lib.config.AppConfig2;

public class BrandedProgressBar extends ProgressBar
{
	public BrandedProgressBar(Context context)
	{
		super(context);
		applyBrandTint(context);
	}

	public BrandedProgressBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		applyBrandTint(context);
	}

	public BrandedProgressBar(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		applyBrandTint(context);
	}

	private void applyBrandTint(Context context)
	{
		int themeColor = AppConfig2.getBrandColor(context);
		setIndeterminateDrawableTint(themeColor);
	}

	private void setIndeterminateDrawableTint(@ColorInt int themeColor)
	{
		// Before Lollipop the drawable is wrapped so DrawableCompat.setTint works, then unwrapped
		// and set back so the bar draws the tinted one. From Lollipop on, a SRC_IN color filter
		// paints the brand color inside the drawable's own alpha shape.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			Drawable wrapDrawable = DrawableCompat.wrap(getIndeterminateDrawable());
			DrawableCompat.setTint(wrapDrawable, themeColor);
			setIndeterminateDrawable(DrawableCompat.unwrap(wrapDrawable));
		}
		else
		{
			getIndeterminateDrawable().setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}
}
