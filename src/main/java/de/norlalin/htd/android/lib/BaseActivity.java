package de.norlalin.htd.android.lib;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the library's activities (host, splash, GST).
 */
public abstract class BaseActivity extends AppCompatActivity {
}
