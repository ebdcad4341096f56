/*
 * Shows the state of a fingerprint scan as an icon plus a status line, implementing
 * FingerprintFeedback for FingerprintAuthenticator. showError switches to the error look and
 * schedules resetRunnable to restore the hint after 1600 ms. showSuccess cancels that pending
 * reset so the success look stays.
 */
package de.norlalin.htd.android.lib.dialog.view.fingerprint;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ui.view.base.InflatedFrameLayout;

public final class FingerprintInputView extends InflatedFrameLayout implements FingerprintFeedback
{
	private TextView descriptionView;
	private TextView statusView;
	private ImageView iconView;

	public FingerprintInputView(@NonNull final Context context)
	{
		super(context);
	}

	public FingerprintInputView(@NonNull final Context context, @Nullable final AttributeSet attrs)
	{
		super(context, attrs);
	}

	public FingerprintInputView(@NonNull final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void initViews(final View root, final AttributeSet attrs)
	{
		descriptionView = (TextView) root.findViewById(R.id.fingerprint_description);
		statusView = (TextView) root.findViewById(R.id.fingerprint_status);
		iconView = (ImageView) root.findViewById(R.id.fingerprint_icon);
		// Starts with the neutral hint icon, the same one resetRunnable restores.
		iconView.setImageResource(R.drawable.ic_fp_40px);
	}

	@Override
	public int getLayoutId()
	{
		return R.layout.view_fingerprint_input;
	}

	@Override
	public void showSuccess()
	{
		// Without this, a pending error reset would replace the success look up to 1600 ms later.
		statusView.removeCallbacks(resetRunnable);
		iconView.setImageResource(R.drawable.ic_fingerprint_success);
		statusView.setTextColor(statusView.getResources().getColor(R.color.fingerprint_success_color, null));
		statusView.setText(statusView.getResources().getString(R.string.fingerprint_success));
	}

	@Override
	public void showError(final CharSequence error)
	{
		showErrorState(error);
	}

	public void setDescription(CharSequence text)
	{
		descriptionView.setText(text);
	}

	private void showErrorState(CharSequence error)
	{
		iconView.setImageResource(R.drawable.ic_fingerprint_error);
		statusView.setText(error);
		statusView.setTextColor(statusView.getResources().getColor(R.color.fingerprint_warning_color, null));
		// Removing the old timer first means only the newest error's timer runs: errors at t=0 and
		// t=1000 give one reset at t=2600, not an earlier one at t=1600.
		statusView.removeCallbacks(resetRunnable);
		statusView.postDelayed(resetRunnable, 1600L);
	}

	/**
	 * Posted on statusView, so it runs on the UI thread. It restores the hint colour, the hint
	 * text and the neutral icon.
	 */
	private Runnable resetRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			statusView.setTextColor(statusView.getResources().getColor(R.color.fingerprint_hint_color, null));
			statusView.setText(statusView.getResources().getString(R.string.fingerprint_hint));
			iconView.setImageResource(R.drawable.ic_fp_40px);
		}
	};
}
