package de.norlalin.htd.android.lib.dialog.model.pin;

import de.norlalin.htd.android.lib.callback.PinDialogCallback;
import de.norlalin.htd.android.lib.callback.PinResultCallback;
import de.norlalin.htd.android.lib.dialog.model.DialogModel;

/**
 * Dieses Model ist für den Dialog, welcher ein Eingabefeld für die Eingabe der PIN enthält.
 */

public class PinDialogModel extends DialogModel
{
	private final PinResultCallback resultCallback;

	private final int pinLength;

	/**
	 * Copied from the builder. Nothing in this class changes it afterwards.
	 */
	private int attemptCount;

	private final PinDialogCallback cancelCallback;

	/**
	 * Package-private, so code outside this package obtains models through PinDialogBuilder.
	 */
	PinDialogModel(PinDialogBuilder builder)
	{
		super(builder);
		this.resultCallback = builder.resultCallback;
		this.pinLength = builder.pinLength;
		this.attemptCount = builder.attemptCount;
		this.cancelCallback = builder.cancelCallback;
	}

	public PinResultCallback getResultCallback()
	{
		return resultCallback;
	}

	public PinDialogCallback getCancelCallback()
	{
		return cancelCallback;
	}

	public int getPinLength()
	{
		return pinLength;
	}

	public int getAttemptCount()
	{
		return attemptCount;
	}

	public static final class PinDialogBuilder extends DialogModelBuilder
	{
		private PinResultCallback resultCallback;

		private PinDialogCallback cancelCallback;

		private int pinLength;

		/**
		 * Stays 0 unless setAttemptCount is called. pinLength likewise defaults to 0.
		 */
		private int attemptCount = 0;

		/**
		 * Overridden so callers that hold only a DialogModelBuilder still get a PinDialogModel
		 * with callbacks and counters.
		 */
		@Override
		public DialogModel build()
		{
			return buildPin();
		}

		public PinDialogBuilder setResultCallback(PinResultCallback resultCallback)
		{
			this.resultCallback = resultCallback;
			return this;
		}

		public PinDialogBuilder setCancelCallback(PinDialogCallback cancelCallback)
		{
			this.cancelCallback = cancelCallback;
			return this;
		}

		public PinDialogBuilder setPinLength(int pinLength)
		{
			this.pinLength = pinLength;
			return this;
		}

		public PinDialogBuilder setAttemptCount(int attemptCount)
		{
			this.attemptCount = attemptCount;
			return this;
		}

		public PinDialogModel buildPin()
		{
			return new PinDialogModel(this);
		}
	}

}
