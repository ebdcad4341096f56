/*
 * Holds the active region's brand colours in a colour map filled from the brand JSON that
 * AppConfig provides. One static instance is kept: get builds it lazily, and init and apply build
 * it again. The colour getters fall back in a chain. Text colour defaults to the brand colour,
 * status bar colour to a darkened brand colour, and the brand colour to a fixed default. The apply
 * helpers paint views with these colours.
 */
package de.norlalin.htd.android.lib.config;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.norlalin.htd.android.lib.client.dao.ColorMap;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.ColorUtils;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * The brand of the active region: its colours ("brand" of the region data: color, textColor,
 * statusBar, background as colour strings) and their use on views.
 */
public class AppConfig2 extends ColorMap {

    /**
     * Fallback colours for "color" and "background", as ARGB ints with full alpha.
     */
    private static final int DEFAULT_BRAND = 0xFF00549F;
    private static final int DEFAULT_BACKGROUND = 0xFFE0E0E0;

    private static AppConfig2 brand;

    /** Reads the brand colours of the active region. */
    public static void init(Context context) {
        // A fresh instance on each call, so keys missing from the new brand JSON do not linger
        // from the previous region.
        brand = new AppConfig2();
        JSONObject colors = AppConfig.getInstance(context).getBrand();
        for (Iterator<String> it = colors.keys(); it.hasNext(); ) {
            String key = it.next();
            // The raw strings from the JSON are stored under their JSON names.
            brand.colorNames.put(key, colors.optString(key));
        }
    }

    /** Reads the brand again and colours the activity's status bar. */
    public static void apply(Activity activity) {
        // Reads the brand again first, so a region switch shows before the status bar is coloured.
        init(activity);
        // Window.setStatusBarColor exists from API 21 on; older devices keep their status bar
        // colour.
        if (Build.VERSION.SDK_INT >= 21) {
            activity.getWindow().setStatusBarColor(getStatusBarColor(activity));
        }
    }

    private static AppConfig2 get(Context context) {
        // The first getter call reads the brand; later calls reuse it until init or apply runs
        // again.
        if (brand == null) {
            init(context);
        }
        return brand;
    }

    public static int getBrandColor(Context context) {
        return get(context).getColor("color", DEFAULT_BRAND);
    }

    public static int getTextColor(Context context) {
        // Without "textColor", text uses the brand colour itself.
        return get(context).getColor("textColor", getBrandColor(context));
    }

    public static int getStatusBarColor(Context context) {
        // Without "statusBar", the status bar gets the brand colour darkened by ColorUtils.
        return get(context).getColor("statusBar", ColorUtils.darken(getBrandColor(context)));
    }

    public static void applyBrandColor(Context context, View view) {
        view.setBackgroundColor(getBrandColor(context));
    }

    public static void applyBrandBackground(Context context, View view) {
        view.setBackgroundColor(get(context).getColor("background", DEFAULT_BACKGROUND));
    }

    public static void applyParamsHeaderStyle(Context context, TextView header) {
        header.setBackgroundColor(getBrandColor(context));
        // The text is always white, whatever the brand.
        header.setTextColor(Color.WHITE);
    }

    public static void applyTicketHeaderStyle(Context context, LinearLayout header) {
        header.setBackgroundColor(getBrandColor(context));
    }
}
