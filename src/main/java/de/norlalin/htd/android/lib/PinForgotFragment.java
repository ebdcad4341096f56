/*
 * Lets a user request a new PIN by answering a security question. onActivityCreated starts the
 * questions request, and onResume binds the views and listeners. Tapping the question view opens a
 * popup of the loaded questions, and the chosen code is kept in selectedQuestion. Submitting, by
 * button or by Enter in the answer field, sends the mobile number, question code and answer as one
 * XML request. onResult then shows an error dialog or a confirmation that leads to the login
 * screen.
 */
package de.norlalin.htd.android.lib;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.norlalin.htd.android.lib.analytics.util.AnalyticsEvents;
import de.norlalin.htd.android.lib.dialog.DialogFactory;
import de.norlalin.htd.android.lib.dialog.listener.EmptyDialogListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.navigation.bundle.login.LoginArguments;
import de.norlalin.htd.android.lib.network.HttpRequestStarter;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.data.RequestFactory;
import de.norlalin.htd.android.lib.network.data.RequestParams;
import de.norlalin.htd.android.lib.ui.view.listpopup.ListPopupItems;
import de.norlalin.htd.android.lib.ui.view.listpopup.PopupItemListener;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.PrefsHelper;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.HashMap;

/**
 * Fragment für den PIN-vergessen-Prozess. Der User wählt eine Frage aus der
 * Liste und gibt die Antwort zu dieser Frage ein; damit wird ein neuer PIN
 * angefordert. Bei Erfolg wird eine entsprechende Meldung angezeigt und zum
 * Login gewechselt, bei Fehlern wird ein Fehlerdialog angezeigt.
 */
public class PinForgotFragment extends BaseFragment implements View.OnClickListener, View.OnFocusChangeListener, View.OnKeyListener, NetworkCallback
{

	private TextView questionView = null;
	private EditText mobileInput = null;
	private EditText answerInput = null;
	private Button submitButton = null;

	/**
	 * Null until the popup reports a selection; submit refuses to send while it is empty.
	 */
	private String selectedQuestion = null;


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		AppLog.info("PINVergessen", "onActivityCreated()");

		// Starts the control-questions request; its reply also reaches onResult, which shows a
		// dialog for it only when an error is set.
		onFinished();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		AppLog.info("PINVergessen", "onAttach()");
	}

	@Override
	public void onResume() {
		super.onResume();

		AppLog.info("PINVergessen", "onResume");

		// Views are looked up and wired on every resume, after the layout from onCreateView
		// exists. A stored mobile number is filled in and the field locked; with none stored, the
		// field stays editable.
		String sMobile = PrefsHelper.getPreferences().getString("REG_MOB", "");

		mobileInput = (EditText) findViewByIdSafe(R.id.inputMob);
		if (sMobile.length() != 0) mobileInput.setText(sMobile);
		mobileInput.setEnabled(sMobile.length() == 0);
		mobileInput.setOnKeyListener(this);

		answerInput = (EditText) findViewByIdSafe(R.id.inputAntwort);
		answerInput.setOnKeyListener(this);

		questionView = (TextView) findViewByIdSafe(R.id.tvFrage);
		questionView.setOnClickListener(this);
		questionView.setOnFocusChangeListener(this);

		submitButton = (Button) findViewByIdSafe(R.id.btn_Submit);
		submitButton.setOnClickListener(this);
		
		setHeaderTitle(getString(R.string.title_PIN_vergessen));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		AppLog.info("PINVergessen", "onCreateView");

		View view = inflater.inflate(R.layout.frag_pin_vergessen, container, false);

		return view;
	}


	@Override
	public void onResult(String sName) {

		// An error takes priority over the process name, so a failed new-PIN request and a failed
		// questions request end in the same dialog.
		String error = AppState.getLastError();

		AppLog.info("PINVergessen", "onDataAvailable(" + sName + ") = " + (TextUtils.isEmpty(error) ? "OK" : error));


		// Bei Fehler Dialog anzeigen, sonst Erfolgsmeldung zum neuen PIN
		if (StringUtils.isNotEmpty(error)) {

			DialogFactory.ErrorDialogs.showErrorDialog(
					new ErrorDialogModel.ErrorDialogBuilder()
							.setContext(getActivity())
							.setTitle(sName)
							.setMessage(error)
							.build()

			);
		} else if (sName.equals("web.RetrieveNewPinProzess")) {

			// Navigation to login waits until this dialog is dismissed, while saving the request
			// and logging analytics below run at once.
			DialogFactory.MessageDialogs.showPinSentDialog(
				getActivity(), new EmptyDialogListener() {

					@Override
					public void onDismiss() {
						PinForgotFragment.this.showFragment(LoginFragment.newInstance(
								new LoginArguments.Builder()
										.setMsg(getString(R.string.lbl_pin_eingeben_gesendet))
										.setNavTo("home")
										.setNeedShowRegButton(false)
										.build()
						));
					}
				}
			);


			PrefsHelper.savePinRequest();

			AnalyticsEvents.logViewItem("request_new_pin");
		}

	}


	@Override
	public void onClick(View view) {

		if (view.getId() == R.id.tvFrage) {

			// With no questions loaded, for example before the questions reply has arrived, a tap
			// does nothing.
			HashMap< String, String > questions = AppState.getControlQuestions();
			if (questions != null && questions.size() > 0) {

				DialogFactory.ListPopupDialogs.showListPopup(getActivity(),
						ListPopupItems.fromMap(questions),
						new PopupItemListener() {
					@Override
					public void onItemSelected(String code, String item) {
						PinForgotFragment.this.selectedQuestion = code;
						PinForgotFragment.this.questionView.setText(item);
						PinForgotFragment.this.answerInput.requestFocus();

					}
				});
			}

		} else {

			// User muss erst mal Frage auswaehlen!
			if (TextUtils.isEmpty(selectedQuestion)) {

				// The only other view given this listener is the submit button, which onKey also
				// triggers; a missing question choice blocks the request.
				DialogFactory.ErrorDialogs.showChooseQuestionDialog(getActivity());

			} else {
				// With mobile "0171", question code "3" and answer "a<b" this builds
				// "<getNewPIN><mob>0171</mob><question>BF_3</question><answer>a&lt;b</answer></getNewPIN>".
				// Only the typed values are HTML-escaped; the question code is inserted as given.
				String sData = "<getNewPIN><mob>"
						+ TextUtils.htmlEncode(mobileInput.getText().toString()) + "</mob>";
				sData += "<question>BF_" + selectedQuestion + "</question>";
				sData += "<answer>" + TextUtils.htmlEncode(answerInput.getText().toString())
						+ "</answer>";
				sData += "</getNewPIN>";

				RequestParams.RequestBuilder builder = new RequestParams.RequestBuilder()
						.setCallback(this)
						.setProcess("web.RetrieveNewPinProzess")
						.setData(sData);

				builder.setIdlingHost(getIdlingHost());

				HttpRequestStarter.start(builder.build());

			}
		}
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {

		AppLog.debug("PINVergessen", "onFocusChange: " + view.getId() + " / " + hasFocus);

		// Focusing the question view, for example by keyboard navigation, opens the same popup as
		// a tap.
		if (view == questionView && hasFocus) {
			this.onClick(view);
		}
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event){

		boolean consumed = false;

		// Only the key-down event is handled, so one Enter press triggers one action. Returning
		// true stops further handling of the key, while other keys and fields pass through.
		if (event.getAction() == KeyEvent.ACTION_DOWN &&
				(keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_SEARCH)) {

			if (view.getId() == answerInput.getId()) {

				// Enter key pressed, fake it as a click on the submit button
				this.onClick(submitButton);
				consumed = true;

			} else if (view.getId() == mobileInput.getId()) {
				// Open the question selection next
				this.onClick(questionView);
				consumed = true;
			}
		}

		return consumed;

	}


	@Override
	protected String getScreenName() {
		return "PINVergessen";
	}


	/**
	 * Startet den initialen Request des Fragments.
	 */
	private void onFinished() {

		HttpRequestStarter.start(RequestFactory.createQuestionsRequest(PinForgotFragment.this, getIdlingHost())
				.build());
	}
}
