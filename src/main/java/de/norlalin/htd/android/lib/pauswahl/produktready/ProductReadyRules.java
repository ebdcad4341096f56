package de.norlalin.htd.android.lib.pauswahl.produktready;

import android.app.Activity;

/**
 * What the product-ready view asks before it shows its parts.
 */
public interface ProductReadyRules {

    boolean isFavoritHidden(Activity activity);
}
