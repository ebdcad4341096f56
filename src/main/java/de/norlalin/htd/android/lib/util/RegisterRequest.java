package de.norlalin.htd.android.lib.util;

import java.util.Date;

/**
 * The body of a web.RegisterProzess request:
 * {@code <regData><kvp/><type/><step/><anzBoniPruef/>[<sepa/>][<ablaufdatum/>][payload]</regData>}.
 */
public class RegisterRequest {

    public int kvpId;
    public int type;
    /** The registration step; the screens also use it to tell their requests apart. */
    public int requestState;
    public int creditCheckCount;
    public boolean sepaAccepted;
    /** Extra XML sent as it is. */
    public String payload;
    public final CreditCardData creditCardData = new CreditCardData();

    /**
     * @param withConfig asks the server for the region's registration options (kvpConfig)
     */
    public String toRequestData(boolean withConfig) {
        StringBuilder xml = new StringBuilder("<regData>")
                .append(XmlTextUtils.createTag("kvp", String.valueOf(kvpId)))
                .append(XmlTextUtils.createTag("type", String.valueOf(type)))
                .append(XmlTextUtils.createTag("step", String.valueOf(requestState)))
                .append(XmlTextUtils.createTag("anzBoniPruef", String.valueOf(creditCheckCount)));
        if (sepaAccepted) {
            xml.append(XmlTextUtils.createTag("sepa", "true"));
        }
        if (creditCardData.expiryDate != null) {
            xml.append(XmlTextUtils.createTag("ablaufdatum", DateFormatter.formatExpiryDate(creditCardData.expiryDate)));
        }
        if (withConfig) {
            xml.append("<kvpConfig/>");
        }
        if (payload != null) {
            xml.append(payload);
        }
        return xml.append("</regData>").toString();
    }

    /** The credit card being registered. */
    public static class CreditCardData {
        public Date expiryDate;
    }
}
