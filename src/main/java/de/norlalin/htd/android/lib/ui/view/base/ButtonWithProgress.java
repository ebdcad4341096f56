/*
 * Button wrapped in a frame with an overlaid progress spinner. The inner BrandedButton's clicks
 * come to onClick, which forwards them to one ProgressClickListener with this layout as the view,
 * at most once per second. showProgress and hideProgress only toggle the spinner's visibility and
 * leave the button clickable.
 */
package de.norlalin.htd.android.lib.ui.view.base;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ui.view.branded.BrandedButton;
import de.norlalin.htd.android.lib.util.DateFormatter;
import de.norlalin.htd.android.lib.util.DeviceUtils;

public class ButtonWithProgress extends InflatedFrameLayout implements View.OnClickListener {

    private BrandedButton button;
    private ProgressBar progressBar;
    private ProgressClickListener clickListener;
    /**
     * Time of the last delivered click, 0 until the first; only delivered clicks update it.
     */
    private long lastClickTime;

    public ButtonWithProgress(@NonNull Context context) {
        super(context);
    }

    public ButtonWithProgress(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonWithProgress(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void initViews(View view, @Nullable AttributeSet attrs) {
        button = (BrandedButton) view.findViewById(R.id.button_with_progress);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_for_button);

        // Tints the spinner light gray. On devices with elevation support it is raised to 1000 so
        // it is drawn above the button inside the frame.
        final int iconColor = ContextCompat.getColor(getContext(), R.color.light_gray);
        progressBar.getIndeterminateDrawable().setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
        if (DeviceUtils.supportsElevation()) {
            progressBar.setElevation(1000);
        }

        // The inner button takes the touches; its clicks are reported as clicks on this layout.
        button.setOnClickListener(this);

    }

    @Override
    public int getLayoutId() {
        return R.layout.view_button_with_progress;
    }

    @Override
    public void onClick(View v) {
        // Ignore clicks within one second of the last handled click
        final long diff = DateFormatter.getDifference(System.currentTimeMillis(), lastClickTime);
        // With no listener the click is dropped without touching lastClickTime. Dropped taps do
        // not restart the window: after a click delivered at 5000 ms, a tap at 5400 is ignored and
        // one at 6000 goes through.
        if (clickListener != null && diff>=1000) {
            clickListener.onClick(this);
            // Taken after the listener returns, so time spent inside the listener counts toward
            // the one-second window.
            lastClickTime = System.currentTimeMillis();
        }
    }

    public void setClickListener(ProgressClickListener listener) {
        this.clickListener = listener;
    }

    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    public void setText(CharSequence text) {
        button.setText(text);
    }

    public void setText(@StringRes int text) {
        button.setText(text);
    }

    /**
     * Sets the inner button's background from a resource, not this frame's; it overloads
     * View.setBackground(Drawable) with an int.
     */
    public void setBackground(@DrawableRes int background) {
        button.setBackgroundResource(background);
    }

    /**
     * Receives this ButtonWithProgress, not the inner button.
     */
    public interface ProgressClickListener {
        void onClick(View v);
    }
}
