/*
 * Holds the settings of a PIN dialog on top of the shared dialog model: result and change
 * callbacks, expected PIN length, attempt count, and mode and type numbers. The nested builder
 * subclasses the base builder, so the inherited setters apply as well. Both build() and buildPin()
 * copy every value into a new model.
 */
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

	/**
	 * Taken as given. Neither the model nor the builder checks it, and it is 0 when setPinLength
	 * is never called.
	 */
	private final int pinLength;

	/**
	 * Starts from the builder's value, which is 0 unless setAttemptCount was called.
	 */
	private int attemptCount;

	private final PinDialogCallback changeCallback;

	/**
	 * 0: enter, 1: save (always stores), 2: explain with the save option.
	 */
	private final int pinMode;

	/**
	 * PinDialogView's type: 0 enter PIN, 1 change PIN.
	 */
	private final int pinType;

	/**
	 * Package-private, so models come from PinDialogBuilder.build() or buildPin(). Every field is
	 * copied once here.
	 */
	PinDialogModel(PinDialogBuilder builder)
	{
		super(builder);
		this.resultCallback = builder.resultCallback;
		this.pinLength = builder.pinLength;
		this.attemptCount = builder.attemptCount;
		this.changeCallback = builder.changeCallback;
		this.pinMode = builder.pinMode;
		this.pinType = builder.pinType;
	}

	public PinResultCallback getResultCallback()
	{
		return resultCallback;
	}

	public PinDialogCallback getChangeCallback()
	{
		return changeCallback;
	}

	public int getPinMode()
	{
		return pinMode;
	}

	public int getPinType()
	{
		return pinType;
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

		private PinDialogCallback changeCallback;

		private int pinMode;

		private int pinType;

		private int pinLength;

		private int attemptCount = 0;

		/**
		 * Overriding build() means code typed against DialogModelBuilder still receives a
		 * PinDialogModel.
		 */
		@Override
		public DialogModel build()
		{
			return buildPin();
		}

		public PinDialogBuilder withResultCallback(PinResultCallback resultCallback)
		{
			this.resultCallback = resultCallback;
			return this;
		}

		public PinDialogBuilder withChangeCallback(PinDialogCallback changeCallback)
		{
			this.changeCallback = changeCallback;
			return this;
		}

		public PinDialogBuilder withPinMode(int pinMode)
		{
			this.pinMode = pinMode;
			return this;
		}

		public PinDialogBuilder withPinType(int pinType)
		{
			this.pinType = pinType;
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
