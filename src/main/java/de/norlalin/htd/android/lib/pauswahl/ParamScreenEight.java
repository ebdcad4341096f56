package de.norlalin.htd.android.lib.pauswahl;

/**
 * Destination input as text (parameter 8), for tariffs without stop search.
 */
public class ParamScreenEight extends VariantParamScreen {

    public ParamScreenEight() {
        super(8);
    }

    public ParamScreenEight(int count) {
        super(8);
    }

    @Override
    public String getScreenName() {
        return "InputZielText";
    }
}
