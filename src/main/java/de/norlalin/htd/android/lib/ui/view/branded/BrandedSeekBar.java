/*
 * Seek bar whose progress drawable and thumb are both recolored with the brand color when it is
 * built.
 */
package de.norlalin.htd.android.lib.ui.view.branded;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;

import de.norlalin.htd.android.lib.config.AppConfig2;

public class BrandedSeekBar extends AppCompatSeekBar
{
	public BrandedSeekBar(Context context)
	{
		super(context);
		applyBrandTint(context);
	}

	public BrandedSeekBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		applyBrandTint(context);
	}

	public BrandedSeekBar(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		applyBrandTint(context);
	}

	private void applyBrandTint(Context context)
	{
		int themeColor = AppConfig2.getBrandColor(context);

		// SRC_IN keeps each drawable's alpha and fills it with the brand color, so bar and thumb
		// share one color with no state variants.
		Drawable progressDrawable = getProgressDrawable();
		progressDrawable.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		Drawable thumbDrawable = getThumb();
		thumbDrawable.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	}
}
