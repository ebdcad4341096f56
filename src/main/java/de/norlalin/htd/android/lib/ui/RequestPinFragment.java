/*
 * Screen that collects a mobile number and asks the server to send a PIN to it. The user must tick
 * the terms box, and also the tariff box when a current ticket name exists. onCreateView binds the
 * fields. Every text or check change reruns onFinished to enable or disable the request button. A
 * click builds an XML regData payload and starts the anonymous web.RequestPINProcess request with
 * this fragment as callback. onResult then reads AppState: PIN_SENT pops the back stack and opens
 * the login screen with the number, and each listed error state shows an error dialog.
 */
package de.norlalin.htd.android.lib.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.FragmentNavigator;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.dialog.DialogFactory;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.navigation.bundle.login.LoginArguments;
import de.norlalin.htd.android.lib.network.HttpRequestStarter;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.data.RequestParams;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.PrefsHelper;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.TariffEntry;

import java.util.List;

/**
 * Fragment that requests a PIN for the entered mobile number.
 */
public class RequestPinFragment extends BaseFragment implements View.OnClickListener, NetworkCallback {

	/**
	 * Callbacks fired from onResult. onPinRequested gets the entered number on every RequestPIN
	 * result; onPinSent runs only on PIN_SENT, before the back stack is popped. Both calls are
	 * skipped while requestPinListener is null.
	 */
	interface RequestPinListener {
		void onPinRequested(String number);
		void onPinSent();
	}
    /**
     * Prefill for the number field, taken from the mobile_number argument in onCreate; stays null
     * when the argument is absent.
     */
    private String 			mobileNumber;
	private EditText 		phoneNumberField;
	private CheckBox 		termsCheckBox;
	private CheckBox 		tariffCheckBox;
	/**
	 * Its visibility doubles as the flag that makes the tariff box mandatory in onFinished;
	 * onCreateView makes it visible only when a current ticket name exists.
	 */
	private LinearLayout 	checkContainer;
	private Button 			requestButton;
	private RequestPinListener requestPinListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        if (data != null && data.containsKey("mobile_number")) {
            mobileNumber = data.getString("mobile_number");
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setHeaderTitle(getString(R.string.request_pin));

		View view = inflater.inflate(R.layout.htd_frag_request_pin, container, false);
		phoneNumberField = (EditText) view.findViewById(R.id.htd_frag_request_pin_telefonnummer);
		// The prefill runs before the watcher below is attached, so this setText does not reach
		// requestButton, which is still null at this point.
		if(mobileNumber != null){
		    phoneNumberField.setText(mobileNumber);
		}

		phoneNumberField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}

			@Override
			public void afterTextChanged(final Editable s) {
				requestButton.setEnabled(onFinished());
			}
		});

		termsCheckBox = (CheckBox) view.findViewById(R.id.htd_frag_request_pin_accept_terms);
		tariffCheckBox = (CheckBox) view.findViewById(R.id.htd_frag_request_pin_accept_tariff);
		checkContainer = (LinearLayout) view.findViewById(R.id.vrr_check_container);

		final CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(final CompoundButton buttonView,
					final boolean isChecked) {
				requestButton.setEnabled(onFinished());
			}

		};

		termsCheckBox.setOnCheckedChangeListener(listener);
		tariffCheckBox.setOnCheckedChangeListener(listener);

		requestButton = (Button) view.findViewById(R.id.htd_frag_request_pin_btn);
		// Starts disabled; even with a prefilled number, onFinished stays false until the terms
		// box is checked.
		requestButton.setEnabled(false);

		requestButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				// Builds regData with kvp, tariffSpace and mob elements in that order; kvp is -1
				// when no ACTIVE_KVP preference is stored.
				final StringBuilder xmlBuffer = new StringBuilder();
				xmlBuffer.append("<regData>");

				final int kvp = PrefsHelper.getPreferences().getInt("ACTIVE_KVP", -1);
				xmlBuffer.append("<kvp>");
				xmlBuffer.append(kvp);
				xmlBuffer.append("</kvp>");

                // Sends the tariffSpace of the first entry from getTariffEntries(0) whose name
                // equals the current ticket name; with no match, or a null name, 0 is sent.
                List<TariffEntry> tariffEntries = AppConfig.getInstance(getActivity()).getTariffEntries(0);
                final String selectedTariff = getCurrentTicketName();
                int selectedTariffSpace = 0;
                for (TariffEntry tariffEntry : tariffEntries) {
                    if (tariffEntry.getName().equals(selectedTariff)) {
                        selectedTariffSpace = tariffEntry.tariffSpace;
                        break;
                    }
                }
                xmlBuffer.append("<tariffSpace>");
                xmlBuffer.append(selectedTariffSpace);
                xmlBuffer.append("</tariffSpace>");

                xmlBuffer.append("<mob>");
				// htmlEncode escapes characters such as < and & so the typed text stays plain text
				// inside mob, e.g. a<b becomes a&lt;b.
				xmlBuffer.append(TextUtils.htmlEncode(phoneNumberField.getText().toString()));
				xmlBuffer.append("</mob>");

				xmlBuffer.append("</regData>");

				// The reply goes to this fragment's onResult, which reacts only to the process
				// name set here.
				HttpRequestStarter.start(new RequestParams.RequestBuilder()
                        .setCallback(RequestPinFragment.this)
                        .setProcess("web.RequestPINProcess")
                        .setData(xmlBuffer.toString())
                        .setAnonymous()
                        .setIdlingHost(getIdlingHost())
                        .build());
			}
		});

		final TextView termsTextView = (TextView) view.findViewById(R.id.htd_frag_request_pin_terms_text);
		final TextView tariffTextView = (TextView) view.findViewById(R.id.htd_frag_request_pin_tariff_text);

		termsTextView.setOnClickListener(this);

		// The tariff text gets a click handler and the tariff row is shown only when a current
		// ticket name is set; otherwise onFinished ignores the tariff box.
		if (StringUtils.isNotEmpty(getCurrentTicketName())) {
			tariffTextView.setOnClickListener(this);
			checkContainer.setVisibility(View.VISIBLE);
		}

		return view;
	}

	@Override
	public String getScreenName() {
		return "RequestPin";
	}

	/**
	 * Check requirements met
	 * @return true if all requirements met.
	 */
	private boolean onFinished() {

		// All three conditions are ANDed: the tariff box only when checkContainer is visible, the
		// terms box always, and a non-empty number. Example: container hidden, terms checked,
		// number 0151 gives true; unchecking terms gives false.
		boolean finnished = true;
		if (checkContainer.getVisibility() == View.VISIBLE) {
			finnished &= tariffCheckBox.isChecked();
		}
		finnished &= termsCheckBox.isChecked();
		finnished &= !TextUtils.isEmpty(phoneNumberField.getText());

		return finnished;
	}

    @Override
    public void onResult(String serviceName) {
        // Results for other services are ignored.
        if (serviceName.equals("web.RequestPINProcess")) {
            final String telNumber = phoneNumberField.getText().toString();
            // Called for every result of this process, success or error, before the state is
            // examined.
            if(requestPinListener != null){
                requestPinListener.onPinRequested(telNumber);
            }

            // -1 means no error dialog. It stays -1 for PIN_SENT and for any state not listed
            // below; an unlisted state shows nothing and navigates nowhere.
            int errStringId = -1;
            // The string switch below needs a non-null state, since switching on a null String
            // throws NullPointerException.
            String appState = AppState.getState();

            LoginFragment loginFragment = null;
            switch (appState) {
                // OK
                case "PIN_SENT":
                    if(requestPinListener != null){
                        requestPinListener.onPinSent();
                    }

                    // Removes the top back-stack entry before the login fragment is built; the pop
                    // is asynchronous, and showFragment runs at the end of the method.
                    getActivity().getSupportFragmentManager().popBackStack();

                    // dann wird der LoginScreen direkt aufgerufen

                    loginFragment = LoginFragment.newInstance(new LoginArguments.Builder()
                            .setMsg(getString(R.string.msg_login_with_pin))
                            .setTel(telNumber)
                            .setNavTo("back")
                            .build());
                    break;
                // FEHLER
                case "SMS_NOT_SEND":
                case "SMS_LIMIT":
                    errStringId = R.string.sms_limit_error;
                    break;
                case "INVALID_MOBILE_NUMBER":
                    errStringId = R.string.pin_code_invalid_number;
                    break;
                case "USER_REGISTERED_NON_MNO":
                    errStringId = R.string.mno_user_has_different_method;
                    break;
                case "SYSTEM_ERROR":
                    errStringId = R.string.htapi_err_technical;
                    break;
                case "UNSUPPORTED_MNO_BILLING_ORGANIZATION":
                    errStringId = R.string.pin_code_wrong_tariff;
                    break;
            }

            // The dialog title is the raw service name, not a localized string.
            if (errStringId != -1) {
                DialogFactory.ErrorDialogs.showErrorDialog(new ErrorDialogModel.ErrorDialogBuilder()
                        .setContext(getActivity())
                        .setTitle(serviceName)
                        .setMessage(getString(errStringId))
                        .build());
            }
            // Only PIN_SENT sets loginFragment, so an error dialog and the login navigation never
            // happen together.
            if(loginFragment != null){
                showFragment(loginFragment);
            }
        }
	}

	@Override
	public void onClick(final View v) {
		// Opens a URI with ACTION_VIEW for taps on the terms or tariff text; startActivity throws
		// ActivityNotFoundException when no app handles the URI.
		if (v.getId() == R.id.htd_frag_request_pin_terms_text) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getAgbUrl())));
		} else if (v.getId() == R.id.htd_frag_request_pin_tariff_text) {
			// Opens the current ticket name itself as the URI. Its listener is attached only when
			// that name was non-empty in onCreateView, so the toast covers the name becoming empty
			// later.
			if (!TextUtils.isEmpty(getCurrentTicketName())) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getCurrentTicketName())));
			} else {
				Toast.makeText(getContext(), "No Tariff conditions url", Toast.LENGTH_SHORT).show();
			}
		}
	}

}
