/*
 * Shows the logo of the active KVP in an ImageView. A background thread reads the active id from
 * the ACTIVE_KVP preference and opens a logo_ file named after that id through UiUtils.openFile.
 * It then decodes the file into a drawable. The result is posted to a main-looper Handler, which
 * shows the image, or hides the view when no id, file or decodable bitmap exists.
 */
package de.norlalin.htd.android.lib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Loads the appropriate logo for the current active KVP.
 */
public final class LogoLoader {

    /* Instance variables */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context context = null;
    private ImageView imageView = null;

    /*-----------------------------------------------------------------------------*/
    public LogoLoader(Context context, ImageView imageView) {
    /*-----------------------------------------------------------------------------*/
        this.context = context;
        // The view is held so that the background thread can target it later; no reference is
        // taken to the loaded image.
        this.imageView = imageView;
    }

    /*-----------------------------------------------------------------------------*/
    public void loadLogoAsync() {
    /*-----------------------------------------------------------------------------*/
        new Thread(new Runnable() {
            // Runs on a fresh thread so that file I/O and decoding stay off the UI thread; a null
            // view skips all work.
            public void run() {
                if (imageView != null) {
                    final Drawable drawable = decodeLogo();
                    if(drawable != null) {
                        // View changes must happen on the main thread, so both outcomes are posted
                        // through the handler.
                        handler.post(new Runnable() {
                            public void run() {
                                imageView.setVisibility(View.VISIBLE);
                                imageView.setImageDrawable(drawable);
                            }
                        });
                    }
                    else {
                        handler.post(new Runnable() {
                            public void run() {
                                // INVISIBLE keeps the view's layout space while showing nothing.
                                imageView.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /*-----------------------------------------------------------------------------*/
    private Drawable decodeLogo() {
    /*-----------------------------------------------------------------------------*/
        BitmapDrawable drawable = null;

        int activeKvp = getActiveKvp();
        // The preference default of -1 means no active KVP, so no file is opened and the view is
        // hidden.
        if (activeKvp >= 0) {
            // The file name is built from the id as formatted by PrefsHelper.padNumber with width
            // 5.
            String logoName = "logo_" + PrefsHelper.padNumber(activeKvp, 5) + ".png";
            FileInputStream fis = null;
            try {
                fis = UiUtils.openFile(context, logoName);
                // decodeStream returns null for undecodable data, which leaves drawable null.
                Bitmap bmp = BitmapFactory.decodeStream(fis);
                if(bmp != null) {
                    // DENSITY_NONE stops Android from rescaling the logo for the screen density.
                    bmp.setDensity(Bitmap.DENSITY_NONE);
                    drawable = new BitmapDrawable(context.getResources(), bmp);
                }
            }
            catch (IOException ioe) {
                // Only IOException is caught; after logging, the method returns null and the view
                // is hidden.
                AppLog.error("LogoUpdater", "Datei nicht gefunden: " + logoName);
            }
            finally {
                // Closing in finally releases the stream even when decoding fails.
                if(fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ioe) {
                        AppLog.error("LogoUpdater", ioe.getMessage());
                    }
                }
            }
        }
        return drawable;
    }

    /*-----------------------------------------------------------------------------*/
    private int getActiveKvp() {
    /*-----------------------------------------------------------------------------*/
        SharedPreferences prefs = PrefsHelper.getPreferences();
        return prefs.getInt("ACTIVE_KVP", -1);
    }
}
