package de.norlalin.htd.android.lib.database;

import de.norlalin.htd.android.lib.util.AppContext;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Gives each test its own database (the singleton of the previous test is closed and dropped)
 * and the app context the preferences are read through.
 */
final class DbTestSupport {

    static DatabaseHelper freshDatabase() throws Exception {
        Field field = DatabaseHelper.class.getDeclaredField("instance");
        field.setAccessible(true);
        DatabaseHelper old = (DatabaseHelper) field.get(null);
        if (old != null) {
            old.close();
            field.set(null, null);
        }
        AppContext.setContext(RuntimeEnvironment.getApplication());
        return DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
    }
}
