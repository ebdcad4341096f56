package de.norlalin.htd.android.lib.dialog.util;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.dialog.model.DialogModel;

public final class DialogUtils
{
	/**
	 * Untersucht das Dialog-Modell nach einem Titel und setzt diesen, falls dieser gefunden wurde.
	 */
	public static void applyTitle(final AlertDialog.Builder builder, final DialogModel dialog)
	{
		final CharSequence title = dialog.getTitle();
		final int titleRes = dialog.getTitleRes();

		// A title resource takes precedence over a plain title, and 0 means no resource. A null or
		// empty title leaves the builder untouched.
		if (titleRes != 0)
		{
			builder.setTitle(titleRes);
		}
		else if (!TextUtils.isEmpty(title))
		{
			builder.setTitle(title);
		}
	}

	/**
	 * Untersucht das Dialog-Modell nach einem Tetxt und setzt diesen, falls dieser gefunden wurde.
	 */
	public static void applyMessage(final AlertDialog.Builder builder, final DialogModel dialog)
	{
		final CharSequence text = dialog.getMessage();
		final int messageRes = dialog.getMessageRes();

		// Same precedence as applyTitle: messageRes first, then a non-empty text.
		if (messageRes != 0)
		{
			builder.setMessage(messageRes);
		}
		else if (!TextUtils.isEmpty(text))
		{
			builder.setMessage(text);
		}
	}

	/**
	 * Setzt den Listener für das Positive-Button, sobald das Fenster des Dialogs aufgebaut ist.
	 */
	public static void setPositiveListener(final AlertDialog alertDialog, final View.OnClickListener listener)
	{
		setButtonListener(alertDialog, DialogInterface.BUTTON_POSITIVE, listener);
	}

	/**
	 * Setzt den Listener für das Neutral-Button, sobald das Fenster des Dialogs aufgebaut ist.
	 */
	public static void setNeutralListener(final AlertDialog alertDialog, final View.OnClickListener listener)
	{
		setButtonListener(alertDialog, DialogInterface.BUTTON_NEUTRAL, listener);
	}

	/**
	 * Posting delays getButton until the dialog's views are built; before that it can return null.
	 * A listener set directly on the button replaces AlertDialog's own handler, so the dialog no
	 * longer dismisses on its own. Without a window or decor view, nothing is set.
	 */
	private static void setButtonListener(
			final AlertDialog dialog, final int whichButton, final View.OnClickListener listener)
	{
		final Window window = dialog.getWindow();

		if (window != null)
		{
			final View decor = window.getDecorView();

			if (decor != null)
			{
				decor.post(new Runnable()
				{
					@Override
					public void run()
					{
						dialog.getButton(whichButton).setOnClickListener(listener);
					}
				});
			}
		}
	}

	/**
	 * Setzt die CustomView mit einem horizontalen Rand von dialog_horizontal_margin.
	 */
	@SuppressLint("RestrictedApi")
	public static AlertDialog.Builder setCustomView(final AlertDialog.Builder builder, final View customView)
	{
		// The margin is applied left and right only, and vertical spacing stays 0.
		int padding = builder.getContext().getResources().getDimensionPixelSize(R.dimen.dialog_horizontal_margin);

		return builder.setView(customView, padding, 0, padding, 0);
	}
}
