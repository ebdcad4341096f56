/*
 * Shows a non-cancelable sign-in dialog that first asks for a fingerprint and can switch to PIN
 * entry, then reports the outcome to a PinResultCallback. Mode, crypto object and callback must be
 * set before the dialog is shown, because onViewCreated and onResume read them. onViewCreated
 * wires the buttons, builds the authenticator with the fingerprint view as feedback and may force
 * PIN mode. onResume scans only in fingerprint mode, and onPause stops the scan. A fingerprint
 * success reports null; a confirmed PIN reports the PIN string.
 */
package de.norlalin.htd.android.lib.dialog.view.fingerprint;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.DialogFragment;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.callback.PinResultCallback;
import de.norlalin.htd.android.lib.dialog.view.pin.PinDialogView;
import de.norlalin.htd.android.lib.security.fingerprint.FingerprintKeyManager;
import de.norlalin.htd.android.lib.util.PrefsHelper;

public class FingerprintDialogFragment extends DialogFragment implements FingerprintAuthenticator.AuthCallback
{
	// 0 = Fingerabdruck, 1 = PIN-Eingabe
	private int mode = 0;

	private Button cancelButton;
	private Button secondButton;
	private PinDialogView pinView;
	private FingerprintInputView fingerprintView;

	private FingerprintManagerCompat.CryptoObject cryptoObject;
	private PinResultCallback resultCallback = null;
	private FingerprintAuthenticator authenticator;

	@Override
	public void onAttach(final Context context)
	{
		super.onAttach(context);
	}

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Retaining the instance keeps mode, crypto object and callback across configuration
		// changes. Being non-cancelable means back or an outside touch does not dismiss the
		// dialog.
		setRetainInstance(true);
		setCancelable(false);
		setStyle(STYLE_NORMAL, R.style.FingerprintDialog);
	}

	@Override
	public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		getDialog().setTitle(getString(R.string.sign_in));

		return inflater.inflate(R.layout.dialog_fingerprint_authentication, container, false);
	}

	@Override
	public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		cancelButton = (Button) view.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// Dismisses without calling the result callback, so the caller receives no result
				// on cancel.
				dismiss();
			}
		});

		secondButton = (Button) view.findViewById(R.id.second_dialog_button);
		secondButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// The same button means "use PIN" in mode 0 and "OK" in mode 1, matching the
				// labels set in updateViews.
				if (mode == 0)
				{
					switchToPin();
				}
				else
				{
					confirmPin();
				}
			}
		});

		pinView = (PinDialogView) view.findViewById(R.id.pin_input_view);
		pinView.hideStorePin();
		fingerprintView = (FingerprintInputView) view.findViewById(R.id.fingerprint_input_view);

		authenticator = new FingerprintAuthenticator(FingerprintManagerCompat.from(view.getContext()), fingerprintView, this);
		updateViews();

		final Context ctx = getContext();
		if (ctx != null)
		{
			final KeyguardManager keyguard = ctx.getSystemService(KeyguardManager.class);
			// Without a secure lock screen, the dialog switches to PIN and shows the message there.
			// The fingerprint check below is skipped.
			if (keyguard != null && !keyguard.isKeyguardSecure())
			{
				// In den Systemeinstellungen wurde keine Display-Sperre eingestellt
				switchToPin();
				pinView.setPinMessage(getString(R.string.msg_fingerprint_scure_lock_hasnt_set_up));
				return;
			}
		}

		// Missing hardware or no enrolled fingerprint forces PIN mode, so onResume never starts a
		// scan.
		if (!authenticator.isFingerprintAvailable())
		{
			switchToPin();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (mode == 0)
		{
			// Runs on every resume, so a scan stopped by onPause restarts when the dialog returns,
			// as long as mode is still 0.
			authenticator.startAuthentication(cryptoObject);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		authenticator.stopAuthentication();
	}

	@Override
	public void onSuccess()
	{
		// A null PIN signals a fingerprint success. Because mode is still 0, notifyResult also
		// hands over the authenticated cipher.
		notifyResult((String) null);
		dismiss();
	}

	@Override
	public void onFallback()
	{
		// Reached 1600 ms after a scan error. The dialog stays open and shows PIN entry.
		switchToPin();
	}

	public void setMode(final int mode)
	{
		this.mode = mode;
	}

	public void setCryptoObject(final FingerprintManagerCompat.CryptoObject cryptoObject)
	{
		this.cryptoObject = cryptoObject;
	}

	public void setResultCallback(final PinResultCallback resultCallback)
	{
		this.resultCallback = resultCallback;
	}

	private void switchToPin()
	{
		mode = 1;
		updateViews();
		authenticator.stopAuthentication();
	}

	private void confirmPin()
	{
		// An invalid PIN returns without dismissing, so the user can try again.
		if (pinView.validatePins(PrefsHelper.getPinValidator()))
		{
			notifyResult(pinView.getVisibility() == View.VISIBLE ? pinView.getPin() : "");
			dismiss();
		}
	}

	private void updateViews()
	{
		switch (mode)
		{
			case 0:
				cancelButton.setText(android.R.string.cancel);
				secondButton.setText(R.string.lbl_use_pin);
				fingerprintView.setVisibility(View.VISIBLE);
				pinView.setVisibility(View.GONE);
				break;

			case 1:
				cancelButton.setText(android.R.string.cancel);
				secondButton.setText(android.R.string.ok);
				fingerprintView.setVisibility(View.GONE);
				pinView.setVisibility(View.VISIBLE);
				break;

			default:
				break;
		}
	}

	private void notifyResult(final String pin)
	{
		// The cipher is passed on only after a fingerprint success in mode 0 with a cipher set.
		// PIN results skip this step.
		if (mode == 0 && cryptoObject != null && cryptoObject.getCipher() != null)
		{
			FingerprintKeyManager.handleAuthenticatedCipher(cryptoObject.getCipher());
		}

		if (resultCallback != null)
		{
			resultCallback.onResult(pin);
		}
	}
}
