package de.norlalin.htd.android.lib.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * The app's own files (downloaded line plans, region logos) in its files directory.
 */
public final class UiUtils {

    public static File getLocalFile(Context context, String name) {
        return new File(context.getFilesDir(), name);
    }

    public static FileInputStream openFile(Context context, String name) throws FileNotFoundException {
        return new FileInputStream(getLocalFile(context, name));
    }

    /** Marks the file as changed now. */
    public static void updateFile(Context context, String name) {
        getLocalFile(context, name).setLastModified(System.currentTimeMillis());
    }
}
