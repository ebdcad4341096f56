/*
 * Links a card read over NFC to the account in two requests. A tap shows a hint dialog, and
 * closing it starts GSTActivity as request 1. A result code of 1 brings back the card's PAN, and
 * the PIN from the authentication dialog is kept in pin for both requests to
 * generic.ChangeUserDataProcess. onResult uses userData to tell the two answers apart. While
 * userData is null, the getUserData answer has just arrived, so the stored user data are edited
 * and sent back with setUserData. Once userData is set, setUserData has answered and the assigned
 * PAN is shown.
 */
package de.norlalin.htd.android.lib;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.norlalin.htd.android.lib.callback.PinResultCallback;
import de.norlalin.htd.android.lib.dialog.DialogFactory;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.dialog.view.fingerprint.FingerprintAuthenticator;
import de.norlalin.htd.android.lib.gst.GSTActivity;
import de.norlalin.htd.android.lib.network.HttpRequestStarter;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.data.RequestParams;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.ChangeUserDataRequest;
import de.norlalin.htd.android.lib.util.StringUtils;

/**
 * Assigns a chip card (token) to the account: after the hint, GSTActivity reads the card over NFC
 * (result code 1, extra "PAN"); with the PIN the PAN becomes the account's control medium "KM_T"
 * through generic.ChangeUserDataProcess (getUserData, then setUserData).
 */
public class AssignTokenFragment extends BaseFragment implements NetworkCallback {

	private TextView tokenText;
	private String pin;
	private String pan;
	/**
	 * Also marks the step: null until the getUserData answer arrives, then the edited data that
	 * were sent.
	 */
	private ChangeUserDataRequest userData;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		final View view = inflater.inflate(R.layout.login_assign_token, container, false);
		tokenText = (TextView) view.findViewById(R.id.login_token_text);
		view.findViewById(R.id.login_read_token).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogFactory.MessageDialogs.showAssignTokenDialog(getActivity())
						.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// The reader starts only after the hint is dismissed, so the hint stays on
						// screen until the user closes it.
						startActivityForResult(new Intent(getActivity(), GSTActivity.class), 1);
					}
				});
			}
		});
		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == 1) {
			pan = data.getStringExtra("PAN");
			// Reset so that the next answer counts as the getUserData step, also when a second
			// card is read.
			userData = null;
			FingerprintAuthenticator.showAuthenticationDialog(getActivity(), new PinResultCallback() {
				@Override
				public void onResult(String result) {
					pin = result;
					// The first request carries no data; its answer leaves the current user data
					// in AppState.
					send("getUserData", "");
				}
			});
		}
	}

	private void send(String method, String data) {
		HttpRequestStarter.start(new RequestParams.RequestBuilder()
				.setCallback(this)
				.setProcess("generic.ChangeUserDataProcess")
				.setMethod(method)
				.setData(data)
				.setPin(pin)
				.setIdlingHost(getIdlingHost())
				.build());
	}

	@Override
	public void onResult(String process) {
		// An error reported for the last request ends the sequence here: setUserData is not sent
		// and the text is not changed.
		final String error = AppState.getLastError();
		if (StringUtils.isNotEmpty(error)) {
			DialogFactory.ErrorDialogs.showErrorDialog(new ErrorDialogModel.ErrorDialogBuilder()
					.setContext(getActivity())
					.setTitle(process)
					.setMessage(error)
					.build());
		} else if (userData == null) {
			// Takes the data that getUserData left in AppState, makes the read card the control
			// medium and sends the result back.
			userData = AppState.getUserData();
			userData.setMediumType("KM_T");
			userData.setMediumNumber(pan);
			send("setUserData", userData.toRequestData(true));
		} else {
			tokenText.setText(getString(R.string.login_token_assigned, pan));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		setHeaderTitle(getString(R.string.title_assign_token));
	}

	@Override
	protected String getScreenName() {
		return "AssignToken";
	}
}
