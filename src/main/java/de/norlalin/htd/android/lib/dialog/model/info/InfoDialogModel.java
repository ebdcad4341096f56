/*
 * Extends the shared dialog model with an extra text, an action callback and a drawable resource.
 * Its builder subclasses the base builder, so the inherited title, message and button setters
 * still apply.
 */
package de.norlalin.htd.android.lib.dialog.model.info;

import android.support.annotation.DrawableRes;

import de.norlalin.htd.android.lib.callback.InfoActionCallback;
import de.norlalin.htd.android.lib.dialog.model.DialogModel;

/**
 * Dieses Model ist für den Dialog, welcher zusaetzliche Infotexte enthält.
 */

public final class InfoDialogModel extends DialogModel
{
	private final String text;
	private final InfoActionCallback callback;
	@DrawableRes
	private final int iconRes2;

	private InfoDialogModel(InfoDialogBuilder builder)
	{
		super(builder);
		this.text = builder.text;
		this.callback = builder.callback;
		// The builder's iconRes3, set through setIconRes, becomes iconRes2 here. It stays 0 when
		// setIconRes is never called.
		this.iconRes2 = builder.iconRes3;
	}

	public String getText()
	{
		return text;
	}

	public InfoActionCallback getCallback()
	{
		return callback;
	}

	@DrawableRes
	public int getIconRes2()
	{
		return iconRes2;
	}

	public static final class InfoDialogBuilder extends DialogModelBuilder
	{
		private String text;
		private InfoActionCallback callback;
		@DrawableRes
		private int iconRes3;

		/**
		 * Overriding the base build() means code holding only a DialogModelBuilder still gets an
		 * InfoDialogModel, typed as DialogModel.
		 */
		@Override
		public DialogModel build()
		{
			return buildInfo();
		}

		public InfoDialogBuilder setText(String text)
		{
			this.text = text;
			return this;
		}

		public InfoDialogBuilder setCallback(InfoActionCallback callback)
		{
			this.callback = callback;
			return this;
		}

		public InfoDialogBuilder setIconRes(@DrawableRes int iconRes)
		{
			this.iconRes3 = iconRes;
			return this;
		}

		public InfoDialogModel buildInfo()
		{
			return new InfoDialogModel(this);
		}
	}
}
