/*
 * Combines a fingerprint on/off switch, an embedded PIN entry and a don't-show-again checkbox in
 * one inflated view. The PIN entry is visible only while the switch is on and a PIN is marked
 * required. The switch listener and setPinIsRequired each recompute that condition, so it is right
 * whichever of them changes last. Callers read the switch, PIN and checkbox state once the user
 * confirms.
 */
package de.norlalin.htd.android.lib.dialog.view.fingerprint;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.callback.PinValidator;
import de.norlalin.htd.android.lib.dialog.view.pin.PinDialogView;
import de.norlalin.htd.android.lib.ui.view.base.InflatedFrameLayout;

public final class ActivateFingerprintView extends InflatedFrameLayout
{
	private PinDialogView pinView;
	private SwitchCompat fingerprintSwitch;
	private AppCompatCheckBox dontShowAgainCheckBox;
	private boolean pinRequired;

	public ActivateFingerprintView(@NonNull final Context context)
	{
		super(context);
	}

	public ActivateFingerprintView(@NonNull final Context context, @Nullable final AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ActivateFingerprintView(@NonNull final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void initViews(final View root, final AttributeSet attrs)
	{
		pinView = (PinDialogView) root.findViewById(R.id.pin_input_fingerprint_auth);
		pinView.hideStorePin();

		fingerprintSwitch = (SwitchCompat) root.findViewById(R.id.use_fingerprint);
		fingerprintSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
			{
				pinView.setVisibility(pinRequired && isChecked ? VISIBLE : GONE);
			}
		});
		dontShowAgainCheckBox = (AppCompatCheckBox) root.findViewById(R.id.activate_fingerprint_view_dont_show_further);
	}

	@Override
	public int getLayoutId()
	{
		return R.layout.view_activate_fingerprint;
	}

	/**
	 * Example: with the switch on, passing true shows the PIN entry. Turning the switch off
	 * afterwards hides it again through the listener.
	 */
	public void setPinIsRequired(final boolean userHasSavedMobileCard)
	{
		this.pinRequired = userHasSavedMobileCard;
		pinView.setVisibility(fingerprintSwitch.isChecked() && userHasSavedMobileCard ? VISIBLE : GONE);
	}

	public void setPinMessage(@StringRes final int text)
	{
		pinView.setPinError(text);
	}

	public boolean isPinValid(final PinValidator validator)
	{
		// A hidden PIN entry counts as valid without calling the validator. Turning the switch
		// off, or not requiring a PIN, therefore lets the caller proceed.
		return pinView.getVisibility() == GONE || pinView.validatePins(validator);
	}

	public String getPin()
	{
		return pinView.getPin();
	}

	public boolean isFingerprintEnabled()
	{
		return fingerprintSwitch.isChecked();
	}

	public void setUserWantUseFingerprint(final boolean userChose)
	{
		fingerprintSwitch.setChecked(userChose);
	}

	public void setFingerprintConfirmType(final int fpConfirmType)
	{
		// 0 shows the checkbox and 1 hides it. Any other value leaves its visibility as it was.
		if (fpConfirmType == 0)
		{
			dontShowAgainCheckBox.setVisibility(VISIBLE);
		}
		else if (fpConfirmType == 1)
		{
			dontShowAgainCheckBox.setVisibility(GONE);
		}
	}

	public Boolean getDontShowAgain()
	{
		// Returns null when the checkbox is hidden, so callers can tell "not asked" apart from an
		// unticked box, which gives FALSE.
		return dontShowAgainCheckBox.getVisibility() == GONE ? null : Boolean.valueOf(dontShowAgainCheckBox.isChecked());
	}
}
