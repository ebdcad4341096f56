/*
 * Lays out a horizontal row: a default ProgressBar, then a TextView whose text setLabel sets.
 */
package de.norlalin.htd.android.lib.ui.view.progress;

import android.content.Context;
import android.support.annotation.StringRes;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A spinning progress bar with a text beside it, the content of the working dialogs.
 */
public class ProgressWithLabelView extends LinearLayout {

    private final TextView labelView;

    public ProgressWithLabelView(Context context) {
        super(context);
        // Converts 16 dp to pixels. For example, at density 2.0 the padding is 32 px, used above
        // and below the row and left of the label.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(0, padding, 0, padding);
        addView(new ProgressBar(context));
        labelView = new TextView(context);
        labelView.setPadding(padding, 0, 0, 0);
        addView(labelView);
    }

    public void setLabel(@StringRes int label) {
        labelView.setText(label);
    }
}
