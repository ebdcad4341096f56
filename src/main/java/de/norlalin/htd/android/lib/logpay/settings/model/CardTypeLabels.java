/*
 * Maps card-type keys to display labels in German or English, choosing the language from the JVM
 * default locale on each call. A static initializer fills both maps once when the class loads,
 * with the same sixteen keys in each. getLabel only reads the maps after that.
 */
package de.norlalin.htd.android.lib.logpay.settings.model;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class CardTypeLabels {

    /**
     * The keys here match those in englishLabels one for one, so a key added here needs its
     * English twin or English users get null.
     */
    private static Map<String, String> germanLabels = new HashMap<>();
    private static Map<String, String> englishLabels;

    static {
        germanLabels.put("KM_DPA", "Deutscher Personalausweis");
        germanLabels.put("KM_EC", "EC-Karte");
        germanLabels.put("KM_KREDITKARTE", "Kreditkarte");
        germanLabels.put("KM_KUNDENKARTE", "OEPV-Kundenkarte");
        germanLabels.put("KM_REISEPASS", "Deutscher EU-Reisepass");
        germanLabels.put("KM_SCHUELERAUSWEIS", "Sch\u00fclerausweis");
        germanLabels.put("KM_TELEFONNUMMER", "Telefonnummer");
        germanLabels.put("KM_UNBEKANNT", "noch nicht gewählt");

        germanLabels.put("KM_DPA_EA", "Elektronischer Aufenthaltstitel");
        germanLabels.put("KM_DPA_V", "Vorläufiger dt. Personalausweis");
        germanLabels.put("KM_DIENSTAUSWEIS", "Dienstausweis");
        germanLabels.put("KM_EC_B", "Bankkarte");
        germanLabels.put("KM_EC_G", "giroCard");
        germanLabels.put("KM_EC_M", "MAESTRO-Karte");
        germanLabels.put("KM_T", "Token");
        germanLabels.put("KM_FOTOIDENTIFICATION", "Lichtbildausweis");

        englishLabels = new HashMap<>();
        englishLabels.put("KM_DPA", "German identity card");
        englishLabels.put("KM_EC", "EC card");
        englishLabels.put("KM_KREDITKARTE", "Credit card");
        englishLabels.put("KM_KUNDENKARTE", "OEPV customer card");
        englishLabels.put("KM_REISEPASS", "German EU passport");
        englishLabels.put("KM_SCHUELERAUSWEIS", "Student identity card");
        englishLabels.put("KM_TELEFONNUMMER", "Telephone number");
        englishLabels.put("KM_UNBEKANNT", "not yet selected");

        englishLabels.put("KM_DPA_EA", "Electronic residence permission");
        englishLabels.put("KM_DPA_V", "Preliminary german ID card");
        englishLabels.put("KM_DIENSTAUSWEIS", "official ID card");
        englishLabels.put("KM_EC_B", "Banking card");
        englishLabels.put("KM_EC_G", "giroCard");
        englishLabels.put("KM_EC_M", "MAESTRO card");
        englishLabels.put("KM_T", "Token");
        englishLabels.put("KM_FOTOIDENTIFICATION", "Photo identification");
    }

    /**
     * Only the language code "en" selects English, so a locale such as en_GB does too, while every
     * other language falls back to German. An unknown or null key yields null from either map, not
     * an empty string.
     */
    public static String getLabel(String cardType) {
        return "en".equals(Locale.getDefault().getLanguage()) ? englishLabels.get(cardType) : germanLabels.get(cardType);
    }

}
