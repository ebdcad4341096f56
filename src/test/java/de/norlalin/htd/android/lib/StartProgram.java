package de.norlalin.htd.android.lib;

import android.app.Activity;

import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README: mvn -B test -Dtest=StartProgram): the launcher activity under Robolectric with the
 * stand-in server on a free local port, the splash run to its end, the main menu up; a picture of each screen
 * goes to target/screens/. Not a *Test, so the normal test run leaves it to SrvStartTest.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartProgram extends SrvStartTest {

    @Override
    protected void onScreen(Activity activity, String name) throws Exception {
        screenshot(activity, name);
    }
}
