package de.norlalin.htd.android.lib.task;

import android.app.Dialog;
import android.os.AsyncTask;

import de.norlalin.htd.android.lib.network.HttpSender;
import de.norlalin.htd.android.lib.network.MserviceRequest;
import de.norlalin.htd.android.lib.util.AppVersion;
import de.norlalin.htd.android.lib.util.RegisterRequest;
import de.norlalin.htd.android.lib.util.XmlTextUtils;

import org.w3c.dom.Element;

/**
 * Asks for the payment type of a registered account (used while LogPay is off): web.RegisterProzess
 * sent as that account, its regData carrying an empty {@code <bezahlverfahren/>}. The reply's
 * {@code <bezahlverfahren>} goes to onPaymentTypeChanged, no type to onFinished, an error text to
 * onRegistrationError. The working dialog is closed first.
 */
public class RegisterPaymentTask extends AsyncTask<Void, Void, Element> {

    private final PaymentTaskCallback callback;
    private final String accountId;
    private final Dialog dialog;

    public RegisterPaymentTask(PaymentTaskCallback callback, String accountId, Dialog dialog) {
        this.callback = callback;
        this.accountId = accountId;
        this.dialog = dialog;
    }

    @Override
    protected Element doInBackground(Void... params) {
        RegisterRequest request = new RegisterRequest();
        request.kvpId = AppVersion.getOrgId();
        request.payload = "<bezahlverfahren/>";
        return HttpSender.sendXml(new MserviceRequest("web.RegisterProzess", request.toRequestData(false), null, accountId, null, false));
    }

    @Override
    protected void onPostExecute(Element reply) {
        dialog.dismiss();
        String error = XmlTextUtils.getText(reply, "error");
        String paymentType = XmlTextUtils.getText(reply, "bezahlverfahren");
        if (!error.isEmpty()) {
            callback.onRegistrationError(error);
        } else if (!paymentType.isEmpty()) {
            callback.onPaymentTypeChanged(paymentType);
        } else {
            callback.onFinished();
        }
    }
}
