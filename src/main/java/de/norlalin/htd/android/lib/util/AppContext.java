package de.norlalin.htd.android.lib.util;

import android.content.Context;

/**
 * The application context, for code that has none at hand. The host sets it when it starts.
 */
public final class AppContext {

    private static Context context;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context ctx) {
        context = ctx.getApplicationContext();
    }
}
