package de.norlalin.htd.android.lib.pauswahl;

import android.os.Bundle;

import de.norlalin.htd.android.lib.BaseFragment;

/**
 * Quality screen of the known KVPs, chosen by a zone or start text (filter value 9 or 7).
 */
public final class ParamScreenFactory {

    public static BaseFragment create(String name) {
        KvpParamScreen screen = new KvpParamScreen();
        Bundle args = new Bundle();
        args.putString("preselect", name);
        screen.setArguments(args);
        return screen;
    }
}
