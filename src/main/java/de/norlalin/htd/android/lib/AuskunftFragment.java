/*
 * Shows the two inquiry choices and, when built with an ExternalConnector, acts as the callback
 * for that inquiry's answer. onResult only sets answered, and shows the result at once only if the
 * fragment is resumed. Otherwise onResume shows it later, so an answer is never handled while the
 * screen is hidden. showResult clears answered and connector, then shows an error dialog when
 * there are no connections, or else the result screen 14.
 */
package de.norlalin.htd.android.lib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.dialog.DialogFactory;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.hsm.AuskunftResponseHandler;
import de.norlalin.htd.android.lib.network.NetworkCallback;

/**
 * Entry of the timetable inquiry: journey planner or departure monitor. Built from an
 * ExternalConnector it waits for the connections of the external inquiry and then shows them.
 */
public class AuskunftFragment extends BaseFragment implements View.OnClickListener, NetworkCallback {

	private ExternalConnector connector;
	/**
	 * Set by onResult and cleared by showResult; it keeps an answer that arrives while the
	 * fragment is not resumed.
	 */
	private boolean answered = false;

	public AuskunftFragment() {
	}

	public AuskunftFragment(ExternalConnector connector) {
		this.connector = connector;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.journey_auskunft, container, false);
		view.findViewById(R.id.btn_auskunft_vba).setOnClickListener(this);
		view.findViewById(R.id.btn_auskunft_hsm).setOnClickListener(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		setHeaderTitle(getString(R.string.journey_title_auskunft));
		// the external inquiry is still running, or it answered before this screen was shown
		if (answered)
			showResult();
		else if (connector != null)
			onProgress("");
	}

	@Override
	public void onClick(View v) {
		// The VBA button opens screen 10; the other button opens screen 20.
		showFragment(AuskunftResponseHandler.createScreen(v.getId() == R.id.btn_auskunft_vba ? 10 : 20));
	}

	@Override
	public void onResult(String processName) {
		answered = true;
		if (isResumed())
			showResult();
	}

	private void showResult() {
		// Clearing connector as well stops onResume from showing progress again when the user
		// returns to this screen.
		answered = false;
		connector = null;
		// The dialog shows the handler's pending message, with err_keine_Ergebnisse set as the
		// fallback message.
		if (AuskunftResponseHandler.getVerbindungen().isEmpty())
			DialogFactory.ErrorDialogs.showErrorDialog(new ErrorDialogModel.ErrorDialogBuilder().setContext(getActivity())
					.setTitle(getString(R.string.journey_title_auskunft)).setMessage(AuskunftResponseHandler.takePendingMessage())
					.setFallbackMessage(getString(R.string.err_keine_Ergebnisse)).build());
		else
			showFragment(AuskunftResponseHandler.createScreen(14));
	}

	@Override
	protected String getScreenName() {
		return "Auskunft";
	}
}
