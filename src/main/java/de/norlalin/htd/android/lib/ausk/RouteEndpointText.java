/*
 * Formats the start and destination labels of a route from its ProduktParameter. A null parameter
 * gives "" for both.
 */
package de.norlalin.htd.android.lib.ausk;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import de.norlalin.htd.android.lib.ausk.produktParameter.ProduktParameter;
import de.norlalin.htd.android.lib.dbobj.Point;

public final class RouteEndpointText {

    private final ProduktParameter produktParameter;

    public RouteEndpointText(ProduktParameter produktParameter) {
        this.produktParameter = produktParameter;
    }

    public String getStartText() {
        String startText = "";

        if (produktParameter != null) {
            startText = formatEndpoint(produktParameter.getStart());
        }

        return startText;
    }

    public String getZielText() {
        String value = "";

        if (produktParameter != null) {
            value = formatEndpoint(produktParameter.getZiel());
        }

        return value;
    }

    @NonNull
    private String formatEndpoint(Point startPoint) {
        // Prefers getFirstOrtHaltestelleText. When that is empty, the ort text is joined with a
        // comma-prefixed haltestelle text ("A" and "B" give "A, B"). No ort text gives "" even
        // when a haltestelle text exists. The point must be non-null.
        String firstOrtText = startPoint.getOrtText();
        String firstHaltestellenText = startPoint.getFirstHaltestelleText();
        String result = startPoint.getFirstOrtHaltestelleText();
        if (TextUtils.isEmpty(result)) {
            if (!TextUtils.isEmpty(firstOrtText)) {
                result = firstOrtText + withCommaPrefix(firstHaltestellenText);
            } else {
                result = "";
            }
        }
        return result;
    }

    @NonNull
    private String withCommaPrefix(String address) {
        return TextUtils.isEmpty(address) ? "" : ", " + address;
    }
}
