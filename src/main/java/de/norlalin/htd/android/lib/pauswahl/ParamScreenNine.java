package de.norlalin.htd.android.lib.pauswahl;

/**
 * Via/zone input as text (parameter 9), for tariffs without stop search.
 */
public class ParamScreenNine extends VariantParamScreen {

    public ParamScreenNine() {
        super(9);
    }

    @Override
    public String getScreenName() {
        return "InputZoneText";
    }
}
