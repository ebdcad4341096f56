/*
 * Content view for an info dialog that shows an image and a "don't show again" checkbox.
 * getLayoutId names the layout resource, and initViews stores the image and checkbox found in the
 * passed view. setImage and isDontShowAgainChecked then work only through those stored references.
 */
package de.norlalin.htd.android.lib.dialog.view.info;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ui.view.base.InflatedFrameLayout;

public final class InfoDialogView extends InflatedFrameLayout {

    /**
     * Null until initViews runs, so setImage throws NullPointerException if called before it.
     */
    private ImageView imageView;

    private CheckBox dontShowAgainBox;

    public InfoDialogView(@NonNull final Context context) {
        super(context);
    }

    public InfoDialogView(@NonNull final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
    }

    public InfoDialogView(@NonNull final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void initViews(final View view, final AttributeSet attrs) {
        imageView = view.findViewById(R.id.info_dialog_view_image);
        dontShowAgainBox = view.findViewById(R.id.info_dialog_view_dont_show_further);
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_info_dialog;
    }

    public void setImage(@DrawableRes final int imageResId) {
        imageView.setImageResource(imageResId);
    }

    /**
     * Reads the checkbox state at the moment of the call, so the result reflects whatever the user
     * has toggled so far.
     */
    public boolean isDontShowAgainChecked() {
        return dontShowAgainBox.isChecked();
    }
}
