/*
 * Shows a screen that takes a mobile number, checks it is not empty and runs a RegisterTask with
 * it while a working dialog is shown. The fragment is the task's listener: success and result are
 * forwarded to the MobileBillingListener with the entered number, and errors open an error dialog.
 * setListener must be called before the task finishes, since both callbacks use the listener
 * directly.
 */
package de.norlalin.htd.android.lib.logpay.payment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.dialog.DialogFactory;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.task.RegisterTask;
import de.norlalin.htd.android.lib.task.TaskListener;

public class CheckMobileNumberFragment extends BaseFragment implements TaskListener {

    private EditText phoneNumberInput;
    private TextView numberErrorView;
    private MobileBillingListener listener;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.frag_check_mobilenumber, container, false);
        numberErrorView = (TextView) view.findViewById(R.id.number_error);
        phoneNumberInput = (EditText) view.findViewById(R.id.htd_frag_request_pin_telefonnummer);
        // The keyboard's Next action submits like the button; returning true only for that action
        // consumes it, and other actions get default handling.
        phoneNumberInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean isActionOK = false;
                switch (actionId) {
                    case EditorInfo.IME_ACTION_NEXT:
                        isActionOK = true;
                        // handled
                        submit();
                        break;
                }
                return isActionOK;
            }
        });
        view.findViewById(R.id.htd_frag_request_pin_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                submit();
            }
        });
        // The error text starts hidden and only validateInput shows it.
        numberErrorView.setVisibility(View.GONE);
        return view;
    }

    /**
     * The number is sent exactly as typed, without trimming; the working dialog is handed to the
     * task.
     */
    private void submit() {
        if(validateInput()) {
            new RegisterTask(this, phoneNumberInput.getText().toString(), DialogFactory.ProgressDialogs.showWorkingDialog(getContext())).execute();
        }
    }

    public void setListener(MobileBillingListener listener) {
        this.listener = listener;
    }

    /**
     * Only the length is checked, so any non-empty text, even a single space, counts as valid.
     */
    private boolean validateInput() {
        // shows the error message if no number was entered
        boolean isValid = false;
        // Hidden first so an earlier error disappears once the input becomes valid.
        numberErrorView.setVisibility(View.GONE);
        if (phoneNumberInput.getText().length() == 0) {
            numberErrorView.setVisibility(View.VISIBLE);
        } else {
            isValid = true;
        }
        return isValid;
    }

    @Override
    public void onTaskSuccess() {
        // Success maps to onMobileNumber with the number re-read from the field at this moment.
        listener.onMobileNumber(phoneNumberInput.getText().toString());
    }

    @Override
    public void onTaskResult(String response) {
        // The response text is ignored; a result maps to onNumberLogin with the current field
        // text.
        listener.onNumberLogin(phoneNumberInput.getText().toString());
    }

    @Override
    public void onTaskError(String errorText) {
        // The process name is used as the dialog title and the task's error text as the message.
        DialogFactory.ErrorDialogs.showErrorDialog(new ErrorDialogModel.ErrorDialogBuilder()
                .setContext(getActivity())
                .setTitle("web.RegisterProzess")
                .setMessage(errorText)
                .build());
    }

    @Override
    public String getScreenName() {
        return "CheckMobileNumber";
    }
}
