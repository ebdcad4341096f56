package de.norlalin.htd.android.lib.navigation;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import de.norlalin.htd.android.lib.navigation.bundle.switch2fragments.Switch2FragmentsArguments;

/**
 * Interface zur Navigation innerhalb der App
 */
public interface Navigator
{
    /**
     * Navigiert zu einer Seite.
     *
     * @param page eine Id, die eine Seite innerhalb der Anwendung repraesentiert
     * @param args zusaetzliche Argumente
     */
    void navigate( int page, Bundle args );

    /**
     * Zeigt ein Fragment im Content an.
     *
     * @param fragment das Fragment
     */
    void showFragment( Fragment fragment );

    /**
     * Like showFragment, with additional navigation options applied.
     */
    void showFragmentWithOptions( Fragment fragment, Switch2FragmentsArguments arguments );

    /**
     *
     * @param mode der neue Modus
     */
    void setBackStackMode( int mode );

    /**
     * Oeffnet die angegebenene URL im Browser
     * @param url Adresse, die geoeffnet werden soll
     */
    void openUrl( String url );

    /**
     * Clears the back stack. The tag identifies the caller.
     */
    void cleanupBackstack( String tag );

}
