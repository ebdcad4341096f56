/*
 * Carries the content of an error dialog as an immutable value: context, title, message, fallback
 * message and listener. The constructor is private, so the nested builder is the only way to make
 * one. Each builder setter returns the builder, so calls chain, and build() copies the current
 * values once.
 */
package de.norlalin.htd.android.lib.dialog.model.error;

import android.content.Context;

import de.norlalin.htd.android.lib.dialog.listener.EmptyDialogListener;

/**
 * Dieses Model ist für den Dialog, welcher Fehler anzeige
 */

public final class ErrorDialogModel
{
	private final Context context;

	private final String title;

	private final String message;

	private final String fallbackMessage;

	private final EmptyDialogListener listener;

	/**
	 * Copies references at construction, so changing the builder after build() does not alter this
	 * model. Fields that were never set stay null.
	 */
	private ErrorDialogModel(ErrorDialogBuilder builder)
	{
		this.context = builder.context;
		this.title = builder.title;
		this.message = builder.message;
		this.fallbackMessage = builder.fallbackMessage;
		this.listener = builder.listener;
	}

	public Context getContext()
	{
		return context;
	}

	public String getTitle()
	{
		return title;
	}

	public String getMessage()
	{
		return message;
	}

	public String getFallbackMessage()
	{
		return fallbackMessage;
	}

	public EmptyDialogListener getListener()
	{
		return listener;
	}

	public static final class ErrorDialogBuilder
	{
		private Context context;
		private String title;
		private String message;
		private String fallbackMessage;
		private EmptyDialogListener listener;

		public ErrorDialogBuilder setContext(Context context)
		{
			this.context = context;
			return this;
		}

		public ErrorDialogBuilder setTitle(String title)
		{
			this.title = title;
			return this;
		}

		public ErrorDialogBuilder setMessage(String message)
		{
			this.message = message;
			return this;
		}

		public ErrorDialogBuilder setFallbackMessage(String fallbackMessage)
		{
			this.fallbackMessage = fallbackMessage;
			return this;
		}

		public ErrorDialogBuilder setListener(EmptyDialogListener listener)
		{
			this.listener = listener;
			return this;
		}

		/**
		 * Each call makes a new model from the builder's present values, so one builder can
		 * produce several differing models.
		 */
		public ErrorDialogModel build()
		{
			return new ErrorDialogModel(this);
		}
	}

}
