package de.norlalin.htd.android.lib.task;

import android.app.Dialog;
import android.os.AsyncTask;
import android.text.TextUtils;

import de.norlalin.htd.android.lib.network.HttpSender;
import de.norlalin.htd.android.lib.network.MserviceRequest;
import de.norlalin.htd.android.lib.util.AppVersion;
import de.norlalin.htd.android.lib.util.RegisterRequest;
import de.norlalin.htd.android.lib.util.XmlTextUtils;

import org.w3c.dom.Element;

/**
 * Mobile billing: checks a mobile number with an anonymous web.RegisterProzess whose regData carries
 * {@code <mob>}. A reply with {@code <success>true</success>} lets the number register (onTaskSuccess),
 * any other reply gives its {@code <state>} to onTaskResult, an error text goes to onTaskError. The
 * working dialog is closed first.
 */
public class RegisterTask extends AsyncTask<Void, Void, Element> {

    private final TaskListener listener;
    private final String phoneNumber;
    private final Dialog dialog;

    public RegisterTask(TaskListener listener, String phoneNumber, Dialog dialog) {
        this.listener = listener;
        this.phoneNumber = phoneNumber;
        this.dialog = dialog;
    }

    @Override
    protected Element doInBackground(Void... params) {
        RegisterRequest request = new RegisterRequest();
        request.kvpId = AppVersion.getOrgId();
        request.payload = XmlTextUtils.createTag("mob", TextUtils.htmlEncode(phoneNumber));
        return HttpSender.sendXml(new MserviceRequest("web.RegisterProzess", request.toRequestData(false), null, null, null, true));
    }

    @Override
    protected void onPostExecute(Element reply) {
        dialog.dismiss();
        String error = XmlTextUtils.getText(reply, "error");
        if (!error.isEmpty()) {
            listener.onTaskError(error);
        } else if ("true".equals(XmlTextUtils.getText(reply, "success"))) {
            listener.onTaskSuccess();
        } else {
            listener.onTaskResult(XmlTextUtils.getText(reply, "state"));
        }
    }
}
