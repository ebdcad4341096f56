/*
 * Collects a chip card number, checks its length and sends it to the server to transfer a
 * subscription contract. The send button runs validateCardNumber first, and only if it passes does
 * it call onFinished. onFinished wraps the HTML-encoded input in a chipCardNumber element and
 * starts the transfer process with this fragment as callback. onResult then reads AppState's last
 * error to choose between an error dialog and moving on to AboChipCardConfirmFragment.
 */
package de.norlalin.htd.android.lib.wswabo;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.dialog.DialogFactory;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.network.HttpRequestStarter;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.data.RequestParams;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.DeviceIdentifier;
import de.norlalin.htd.android.lib.util.StringUtils;

public class AboChipCardInputFragment extends BaseAboFragment implements NetworkCallback {

    /**
     * Inclusive bounds on the input's character count, checked in validateCardNumber.
     */
    private final int minLength = 5;
    private final int maxLength = 24;

    private EditText chipCardInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_abo_chip_cart_input, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        chipCardInput = (EditText) view.findViewById(R.id.abo_chip_cart_input);
        chipCardInput.requestFocus();

        Button chipCardSend = (Button) view.findViewById(R.id.abo_chip_cart_send);
        chipCardSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateCardNumber()) {
                    onFinished();
                }
            }
        });
    }

    /**
     * TextUtils.htmlEncode escapes characters such as < and &, so the input cannot break the
     * surrounding XML element; for example, "12&3" is sent as "12&amp;3".
     */
    private void onFinished() {
        String number = chipCardInput.getText().toString();
        HttpRequestStarter.start(new RequestParams.RequestBuilder()
                .setCallback(this)
                .setProcess("abo.TransferAboContractProcess")
                .setData("<chipCardNumber>" + TextUtils.htmlEncode(number) + "</chipCardNumber>")
                .setDeviceId(DeviceIdentifier.getDeviceId())
                .build());
    }

    @Override
    public String getScreenName() {
        return "AboChipCardInputFragment";
    }

    private boolean validateCardNumber() {
        // Counts every character, spaces included. For example, 4 characters fail and put the
        // error message on the field, while 5 to 24 characters pass.
        int length = chipCardInput.getText().length();
        boolean valid = length >= minLength && length <= maxLength;
        if (!valid) {
            chipCardInput.setError(getString(R.string.err_chip_card_number_invalid));
        }
        return valid;
    }

    @Override
    public void onResult(String process) {
        // An empty or missing error means the transfer succeeded. Otherwise the process name
        // titles the error dialog and the user stays on this screen to try again.
        final String errorMessage = AppState.getLastError();
        if (StringUtils.isEmpty(errorMessage)) {
            goToNextStep();
        } else {
            DialogFactory.ErrorDialogs.showErrorDialog(new ErrorDialogModel.ErrorDialogBuilder()
                    .setContext(getContext())
                    .setTitle(process)
                    .setMessage(errorMessage)
                    .build());
        }
    }

    private void goToNextStep() {
        showFragment(new AboChipCardConfirmFragment(), true);
    }
}
