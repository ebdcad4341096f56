/*
 * Runs one fingerprint scan at a time through FingerprintManagerCompat and shows its progress in
 * an optional FingerprintFeedback. After a short delay it tells an AuthCallback to finish or to
 * fall back. startAuthentication opens a scan with a fresh cancellation signal, and
 * stopAuthentication cancels it and drops any pending delayed callback. Both share
 * cancellationSignal, the cancelled flag and one main-thread handler. The static helpers choose
 * between the fingerprint dialog and a PIN dialog.
 */
package de.norlalin.htd.android.lib.dialog.view.fingerprint;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.callback.PinResultCallback;
import de.norlalin.htd.android.lib.dialog.DialogFactory.FingerprintDialogs;
import de.norlalin.htd.android.lib.dialog.DialogFactory.PinDialogs;
import de.norlalin.htd.android.lib.security.fingerprint.FingerprintChecker;
import de.norlalin.htd.android.lib.util.AppContext;

public class FingerprintAuthenticator extends FingerprintManagerCompat.AuthenticationCallback
{
	public interface AuthCallback
	{
		void onSuccess();

		void onFallback();
	}

	private final FingerprintManagerCompat fingerprintManager;
	private final AuthCallback callback;
	private CancellationSignal cancellationSignal;
	private FingerprintFeedback feedbackView;
	private boolean cancelled;
	/**
	 * Bound to the main looper, so onSuccess and onFallback always run on the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Opens the fingerprint dialog whenever FingerprintChecker reports it enabled, and the
	 * enter-PIN dialog otherwise. showFallbackDialog differs only in opening the save-PIN dialog
	 * instead.
	 */
	public static void showAuthenticationDialog(final FragmentActivity fragmentActivity, final PinResultCallback resultCallback)
	{
		if (FingerprintChecker.isFingerprintEnabled(fragmentActivity))
		{
			FingerprintDialogs.showFingerprintAuthDialog(fragmentActivity, resultCallback);
		}
		else
		{
			PinDialogs.showEnterPinDialog(fragmentActivity, resultCallback);
		}
	}

	public static void showFallbackDialog(final FragmentActivity fragmentActivity, final PinResultCallback resultCallback)
	{
		if (FingerprintChecker.isFingerprintEnabled(fragmentActivity))
		{
			FingerprintDialogs.showFingerprintAuthDialog(fragmentActivity, resultCallback);
		}
		else
		{
			PinDialogs.showSavePinDialog(fragmentActivity, resultCallback);
		}
	}

	FingerprintAuthenticator(FingerprintManagerCompat fingerprintManager,
							 FingerprintFeedback feedbackView, AuthCallback callback)
	{
		this.fingerprintManager = fingerprintManager;
		this.feedbackView = feedbackView;
		this.callback = callback;
	}

	@SuppressLint("MissingPermission")
	public boolean isFingerprintAvailable()
	{
		// Needs both the hardware and at least one enrolled fingerprint. When either is missing,
		// startAuthentication does nothing and no callback ever fires.
		return fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
	}

	@SuppressLint("MissingPermission")
	public void startAuthentication(final FingerprintManagerCompat.CryptoObject cryptoObject)
	{
		if (isFingerprintAvailable())
		{
			final CancellationSignal signal = new CancellationSignal();
			cancellationSignal = signal;
			// Reset so that errors of the new scan reach the callback even after an earlier
			// stopAuthentication set the flag.
			cancelled = false;
			// Each scan gets its own callback, so a late cancel error from an earlier scan is dropped.
			fingerprintManager.authenticate(cryptoObject, 0 /* flags */, signal, new FingerprintManagerCompat.AuthenticationCallback()
			{
				@Override
				public void onAuthenticationError(int errMsgId, CharSequence errString)
				{
					if (!signal.isCanceled())
					{
						FingerprintAuthenticator.this.onAuthenticationError(errMsgId, errString);
					}
				}

				@Override
				public void onAuthenticationHelp(int helpMsgId, CharSequence helpString)
				{
					FingerprintAuthenticator.this.onAuthenticationHelp(helpMsgId, helpString);
				}

				@Override
				public void onAuthenticationFailed()
				{
					FingerprintAuthenticator.this.onAuthenticationFailed();
				}

				@Override
				public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result)
				{
					FingerprintAuthenticator.this.onAuthenticationSucceeded(result);
				}
			}, null);
		}
	}

	public void stopAuthentication()
	{
		// Clearing the handler cancels a pending onSuccess or onFallback. Neither then fires after
		// a stop, for example when the dialog pauses during the 1300 or 1600 ms delay.
		handler.removeCallbacksAndMessages(null);
		if (cancellationSignal != null)
		{
			cancelled = true;
			cancellationSignal.cancel();
			cancellationSignal = null;
		}
	}

	@Override
	public void onAuthenticationError(int errMsgId, final CharSequence errString)
	{
		// Errors after stopAuthentication are ignored. Otherwise the error text stays on screen
		// for 1600 ms before onFallback, the same time FingerprintInputView keeps an error before
		// it resets.
		if (!cancelled)
		{
			showFeedback(errString);
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					callback.onFallback();
				}
			}, 1600L);
		}
	}

	@Override
	public void onAuthenticationHelp(final int helpMsgId, final CharSequence helpString)
	{
		showFeedback(helpString);
	}

	@Override
	public void onAuthenticationFailed()
	{
		// An unrecognised finger only shows feedback. The scan goes on and no fallback is
		// scheduled.
		showFeedback(AppContext.getContext().getString(R.string.fingerprint_not_recognized));
	}

	@Override
	public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result)
	{
		if (feedbackView != null)
		{
			feedbackView.showSuccess();
		}

		// Keeps the success state on screen for 1300 ms: a success at t=0 completes at t=1300,
		// unless stopAuthentication runs first.
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				callback.onSuccess();
			}
		}, 1300L);
	}

	private void showFeedback(final CharSequence text)
	{
		if (feedbackView != null)
		{
			feedbackView.showError(text);
		}
	}
}
